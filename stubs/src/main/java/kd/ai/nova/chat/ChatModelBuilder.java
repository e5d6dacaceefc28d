/*
 * Stand-in for the AI framework's chat model factory: carries the model settings a ChatClient
 * sends its requests with.
 */
package kd.ai.nova.chat;

public class ChatModelBuilder {

    private final ModelOptions options;

    private ChatModelBuilder(ModelOptions options) {
        this.options = options;
    }

    public static ChatModelBuilder create(ModelOptions options) {
        return new ChatModelBuilder(options);
    }

    public ModelOptions getOptions() {
        return options;
    }
}
