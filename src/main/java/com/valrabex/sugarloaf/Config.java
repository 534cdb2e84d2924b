/*
 * Binds this configuration to a properties name given at construction, or null, and loads it
 * through this class's own class loader.
 */
package com.valrabex.sugarloaf;

/**
 * @see com.valrabex.sugarloaf.ServletFilter
 * @see com.valrabex.sugarloaf.ConfigBaseProp
 */
public class Config extends ConfigBaseProp {

    String configPath;

    public Config() {
        this(null);
    }

    public Config(String configPath) {
        super(Config.class.getClassLoader());
        this.configPath = configPath;
    }

    public String getPropertiesName() {
        return this.configPath;
    }

}
