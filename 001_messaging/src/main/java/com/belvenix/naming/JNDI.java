package com.belvenix.naming;

import com.belvenix.base.Config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * JNDI contexts by name. "_container_" is the container's own InitialContext; any other name is
 * an InitialContext whose environment is the server.properties entries under "jndi.NAME.".
 */
public class JNDI {

    public static Context bindConfiguredContext(String name) throws Exception {
        if ("_container_".equals(name)) return new InitialContext();
        Config config = Config.getGlobal();
        String prefix = "jndi." + name + ".";
        Hashtable<String, String> env = new Hashtable<String, String>();
        for (String key : config.stringPropertyNames()) {
            // The prefix is stripped, so jndi.mq.java.naming.provider.url becomes the environment
            // key java.naming.provider.url.
            if (key.startsWith(prefix)) env.put(key.substring(prefix.length()), config.getProperty(key));
        }
        // An unconfigured name fails here instead of quietly using the container's own context.
        if (env.isEmpty()) throw new Exception("No JNDI context configured as '" + name + "'");
        return new InitialContext(env);
    }
}
