// Replacement for the update plugin: turns the update server's reply into an Update.
package org.lzh.framework.updatepluginlib.model;

public abstract class UpdateParser {
    public abstract Update parse(String content) throws Exception;
}
