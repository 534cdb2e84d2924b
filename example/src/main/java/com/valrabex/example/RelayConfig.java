package com.valrabex.example;

import com.valrabex.sugarloaf.Config;

/**
 * The deployer's own configuration that sends through the log relay: ServletFilter's ConfigClass
 * init-param in the application, and -c (or SUGARLOAF_CONFIG_CLASS) for the relay. The other
 * settings come from userTracer.properties on the class path; the relay does not call init, so it
 * is called here.
 */
public class RelayConfig extends Config {

    public RelayConfig() {
        super();
        useLogRelay = true;
        init();
    }
}
