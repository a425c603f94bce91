package ch.cec.ircontrol.setup.controls;

/**
 * One picture file of a picture category: its file name, the category folder it is listed under
 * and the path the file is read from.
 */
public class PictureFile {

    /**
     * File name only, without the folder. getRelativePath joins it with folder.
     */
    private String name;
    private String folder;
    private String path;

    public PictureFile(String name, String folder, String path) {
        this.name = name;
        this.folder = folder;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /**
     * The path the file is opened and decoded from.
     */
    public String getPath() {
        return path;
    }

    /**
     * The name within its category folder, e.g. "pic/channels/ard.png", the form in which pages
     * refer to pictures.
     */
    public String getRelativePath() {
        // Joined with a single slash, so a folder that already ends in a slash yields a double
        // slash.
        return folder + "/" + name;
    }
}
