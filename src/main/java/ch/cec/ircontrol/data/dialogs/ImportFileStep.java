/*
 * Wizard step that installs one archive item into the app's files directory. An item of type dir
 * names a picture category in the imported content; install puts it in place of the current
 * category with that name, rewrites the category file and creates its folders. Any other item
 * names a dir and a file; install checks that their joined path stays under the files directory,
 * then copies the archive entry with the same relative name byte for byte. The constructor
 * resolves the attributes and logs missing ones, and install acts only on what it found.
 */
package ch.cec.ircontrol.data.dialogs;

import android.content.Context;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImportFileStep extends WizardPage {

    /**
     * Set only for non-dir items; null when the file attribute is missing.
     */
    private String fileName;
    /**
     * For non-dir items taken from the dir attribute; for dir items overwritten in install with
     * the category path.
     */
    private String directory;
    private PageFileRef pictureCategory;

    public ImportFileStep(Context context, ImportArchive.ImportItem config) {
        super(context, config);
        if ("dir".equals(config.getType())) {
            // Looked up in the imported content, not the current setup; a null result is logged
            // and makes install do nothing.
            pictureCategory = ContentStore.getTrigger().getSetupPart(config.getAttribute("name"));
            if (pictureCategory == null) {
                Log.logError("Picture Category " + config.getAttribute("name") + " not found", LogCategory.WIDGET);
            }
        } else {
            directory = config.getAttribute("dir");
            if (directory == null) {
                Log.logError("Directory property (dir) not found", LogCategory.WIDGET);
            }
            fileName = config.getAttribute("file");
            if (fileName == null) {
                Log.logError("File property (file) not found", LogCategory.WIDGET);
            }
        }
    }

    /**
     * Every item handled by this step may be skipped, whatever its type.
     */
    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public void install() {
        if ("dir".equals(getConfig().getType())) {
            if (pictureCategory != null) {
                // The category currently registered under the same name is removed before the
                // imported one is added, and only then is the category file rewritten.
                PageFileRef existingRef = SetupDataManager.getInstance().getSetupPart(getConfig().getAttribute("name"));
                SetupDataManager.getInstance().removePictureCategory(existingRef);
                SetupDataManager.getInstance().addSetupPart(pictureCategory);
                SetupDataManager.getInstance().writePictureCategoriesFile();
                directory = pictureCategory.getPath();

                // Internal categories under pic/ or int/pic/ get two folders, e.g. pic/lights
                // creates <files>/pic/lights and then <files>/int/pic/lights; a failure on the
                // first skips the second and the debug log.
                if (pictureCategory.isInternal() && (directory.startsWith("pic/") || directory.startsWith("int/pic/"))) {
                    String path = IRControlApplication.getFilesDirPath() + "/" + directory;
                    File defaultpfad = new File(path);
                    if (!defaultpfad.exists() && !defaultpfad.mkdirs()) {
                        Log.logError("Directory " + directory + " could not been created.", LogCategory.FILESYSTEM);
                        return;
                    } else {
                        path = IRControlApplication.getFilesDirPath() + "/int/" + directory;
                        defaultpfad = new File(path);
                        if (!defaultpfad.exists() && !defaultpfad.mkdirs()) {
                            Log.logError("Directory " + directory + " could not been created.", LogCategory.FILESYSTEM);
                            return;
                        }
                    }
                }
                else {
                    // No separator is inserted here, so the path must bring its own leading one,
                    // e.g. /pics/x gives <files>/pics/x.
                    String path = IRControlApplication.getFilesDirPath() + directory;
                    File defaultpfad = new File(path);
                    if (!defaultpfad.exists() && !defaultpfad.mkdirs()) {
                        Log.logError("Directory " + directory + " could not been created.", LogCategory.FILESYSTEM);
                        return;
                    }
                }
                Log.logDebug("Picutre Category imported: " + pictureCategory.getPath(), LogCategory.CONFIGURATION);
            }
            return;
        }

        // Dir and file are joined with no separator added: dir /pic/ and file a.png give
        // <files>/pic/a.png and the entry name /pic/a.png.
        String filePath = IRControlApplication.getFilesDirPath() + directory;
        String fileWithPathName = IRControlApplication.getFilesDirPath() + directory + fileName;

        // Checked before the entry is opened or any folder created, so a dir or file with ..
        // segments that resolve outside the files directory writes nothing.
        if (!isInsideFilesDir(fileWithPathName)) {
            Log.logError("File " + directory + fileName + " is outside of the files directory", LogCategory.CONFIGURATION);
            return;
        }

        InputStream inputStream = null;
        inputStream = getConfig().openEntry(directory + fileName);

        Log.logDebug("Copy File / Source:" + directory + fileName, LogCategory.CONFIGURATION);
        Log.logDebug("Copy File / Target:" + fileWithPathName, LogCategory.WIDGET);

        // Directory creation
        File defaultPath = new File(filePath);
        if (!defaultPath.exists() && !defaultPath.mkdirs()) {
            Log.logError("Directory " + defaultPath.getName() + " could not been created", LogCategory.CONFIGURATION);
            return;
        }

        // Copies in 1 KB chunks until read returns -1; any failure, including a null stream from
        // openEntry, is logged rather than thrown.
        try {
            FileOutputStream fos = new FileOutputStream(fileWithPathName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            inputStream.close();
            fos.flush();
            fos.close();

            Log.logDebug("File imported: " + fileWithPathName, LogCategory.CONFIGURATION);
        } catch (Exception e) {
            Log.logErrorWithCause("Error while processing File " + defaultPath + fileName,
                LogCategory.CORE, e);
        }
    }

    public void release() {
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
     * gets a trailing separator, so a sibling such as <files>2/x fails, and so does the files
     * directory itself. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideFilesDir(String path) {
        try {
            String base = new File(IRControlApplication.getFilesDirPath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Log.logErrorWithCause("Error while resolving path " + path, LogCategory.FILESYSTEM, e);
            return false;
        }
    }
}
