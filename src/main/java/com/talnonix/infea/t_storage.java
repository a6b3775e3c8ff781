package com.talnonix.infea;

import java.io.File;

/**
 * Keeps the texts that page scripts save, one file a name, in the app's external files folder.
 */
public class t_storage {
    private final MainActivity main;

    public t_storage(MainActivity main) {
        this.main = main;
    }

    public void writeToSDFile(String name, String data) {
        File file = new File(main.getExternalFilesDir(null), name);
        // a name with a ".." step could lead out of the folder: it saves nothing
        if (file.toPath().normalize().equals(file.toPath())) {
            main.writeToFile(data, file.getPath());
        }
    }

    /**
     * The text saved under that name, or null when there is none.
     */
    public String readFromSDFile(String name) {
        return main.readFromFile(new File(main.getExternalFilesDir(null), name).getPath());
    }
}
