/*
 * Application start hook that logs a startup line and then calls initStorage, whose body is empty,
 * so startup has no further effect.
 */
package kd.ai.nova.cosmic.start;

import kd.bos.framework.lifecycle.appstart.AppStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AibaseServiceStart implements AppStarter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AibaseServiceStart.class);

    @Override
    public void start() {
        LOGGER.info("AibaseServiceStart:start");
        initStorage();
    }

    private void initStorage() {
    }
}
