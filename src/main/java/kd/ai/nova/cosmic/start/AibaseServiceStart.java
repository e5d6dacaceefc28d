/*
 * Application start hook that logs a startup line and then calls initStorage, which registers
 * CosmicAgentLogStorage as the trace storage, so agent chats are logged to the database.
 */
package kd.ai.nova.cosmic.start;

import kd.ai.nova.cosmic.monitor.log.nova.CosmicAgentLogStorage;
import kd.ai.nova.observation.ObservationFactory;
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
        ObservationFactory.registerTraceStorage(new CosmicAgentLogStorage());
    }
}
