// Stand-in for the PBX core: a module file sent by the licence server.
package de.starface.license.manager.ws.generated.module;

public class File {

    private final String filename;
    private final byte[] data;

    public File(String filename, byte[] data) {
        this.filename = filename;
        this.data = data;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }
}
