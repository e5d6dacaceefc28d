/*
 * Constants shared by the plug-in's database code.
 */
package kd.ai.nova.cosmic.constans;

import kd.bos.db.DBRoute;

public class AibaseConstants {

    /**
     * Route of the AI database; the same key "aidb" that AiccModelParser and DBMemoryStore use.
     */
    public static final DBRoute DB_ROUTE = DBRoute.of("aidb");
}
