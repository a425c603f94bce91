/*
 * Represents one picture file as a list entry. A path is split into a folder and a file name, and
 * the folder is looked up as a picture category, first through ContentStore's trigger and then
 * through SetupDataManager; a folder that neither knows marks the item broken. createView builds a
 * row with the category, name, pixel size and a thumbnail, loading the bitmap from the same two
 * kinds of source. refreshState resolves the category again and sets the ready flag from whether
 * the file exists. isMatch rewrites the path when a file or its category is renamed, and getKey
 * and getDefaultName give paths relative to the app files directory.
 */
package ch.cec.ircontrol.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.io.File;

public class FileItem extends ListItem {
	/**
	 * Category the folder resolved to; null when neither lookup knows the folder.
	 */
	private PageFileRef setupEntry;

	// keeps track of parent folder
	private String folderPath;

	private String fileName;

	/**
	 * Holds the first non-null category resolved. It is kept across later resolveSetupEntry calls
	 * and cleared only by detach.
	 */
	private PageFileRef originalSetupEntry;

	public FileItem(ListItem parent, String path) {
		super(parent);
		parsePath(path);
	}
	
	public FileItem(ListItem parent, String folderPath, String fileName) {
		super(parent);
		this.folderPath = folderPath;
		this.fileName = fileName;
		resolveSetupEntry();
	}

	/**
	 * The trigger store is asked first, and SetupDataManager only when that lookup gives null.
	 */
	private void resolveSetupEntry() {
		setupEntry = ContentStore.getTrigger().getSetupPart(folderPath);
		if (setupEntry == null) {
			setupEntry = SetupDataManager.getInstance().getSetupPart(folderPath);
		}
		if (originalSetupEntry == null) {
			originalSetupEntry = setupEntry;
		}
		setBroken(setupEntry == null);
	}
	
	/**
	 * Splits at the last slash. For "/sd/pics/a.png", folderPath becomes "/sd/pics" and fileName
	 * "a.png". In a relative path, the folder part is appended directly to the files directory
	 * path. With no slash, or only a leading one (i == 0), folderPath keeps its previous value and
	 * the whole string becomes the name. A null path changes nothing.
	 */
	private void parsePath(String path) {
		if (path != null) {
			int i = path.lastIndexOf("/");
			if (i > 0) {
				if (path.startsWith("/")) {
					folderPath = path.substring(0, i);
				} else {
					folderPath = IRControlApplication.getFilesDirPath()
							+ path.substring(0, i);
				}
				path = path.substring(i + 1);
			}
			fileName = path;
			resolveSetupEntry();
		}
	}
	
	public String getFullPath() {
		return folderPath + "/" + fileName;
	}
	
	public String getFolderPath() {
		return folderPath;
	}

	@Override
	public RelativeLayout createView(ViewGroup parent) {

		String show = null;

		if (folderPath!=null && folderPath.startsWith(IRControlApplication.getFilesDirPath()))  {
			String defaultDir=IRControlApplication.getFilesDirPath();
			show = folderPath.substring(defaultDir.length());
		} else {
			show = folderPath;
		}

		RelativeLayout rl = new RelativeLayout(parent.getContext());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT,
				DisplayScaler.scaleValue(isReady() ? 50 : 75));
		rl.setLayoutParams(params);

		// category and file name
		TextView tv = new TextView(parent.getContext());
		tv.setText((setupEntry!=null ? "[" + setupEntry.getName() + "] " : "[unknown] ") + fileName);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		tv.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				DisplayScaler.scaleValue(450), LayoutParams.WRAP_CONTENT);
		par.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(10),
				DisplayScaler.scaleValue(13), 0);
		tv.setLayoutParams(par);
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		rl.addView(tv);
		
		// The trigger store is asked first. Only when it has no bitmap is the file decoded from
		// disk, and internal categories are read relative to the files directory.
		Bitmap bmp1 = ContentStore.getTrigger().loadBitmap(folderPath + "/" + fileName);
		if (bmp1 == null) {
			bmp1 = BitmapFactory.decodeFile((setupEntry != null && setupEntry.isInternal() ? IRControlApplication.getFilesDirPath() + "/" : "") + folderPath + "/" + fileName);
		}
		String ps = null;
		if (bmp1 != null) {
			ps = bmp1.getWidth() + " x " + bmp1.getHeight();
			String p2 = bmp1.getByteCount() + " Bytes";

			tv = new TextView(parent.getContext());
			tv.setText(ps);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
			tv.setTextColor(Color.BLACK);
			par = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			par.setMargins(DisplayScaler.scaleValue(540), DisplayScaler.scaleValue(10),
					DisplayScaler.scaleValue(13), 0);
			tv.setLayoutParams(par);
			rl.addView(tv);

			// display the image
			Matrix matrix = new Matrix();
			// Both axes use the larger ratio so the shorter side fills the 55 unit square. With 55
			// scaled units, a 200 x 100 bitmap gives ratios 0.275 and 0.55, so it is scaled by
			// 0.55 to 110 x 55.
			float scaleWidth = ((float) DisplayScaler.scaleValue(55)) / bmp1.getWidth();
			float scaleHeight = ((float) DisplayScaler.scaleValue(55)) / bmp1.getHeight();
			scaleWidth = Math.max(scaleWidth, scaleHeight);
			scaleHeight = scaleWidth;
			matrix.postScale(scaleWidth, scaleHeight);
			ImageView iv = new ImageView(rl.getContext());
			par = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(55),
					DisplayScaler.scaleValue(55));
			par.setMargins(DisplayScaler.scaleValue(480), DisplayScaler.scaleValue(2),
					DisplayScaler.scaleValue(0), DisplayScaler.scaleValue(0));
			iv.setLayoutParams(par);
			rl.addView(iv);
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
			
			iv.setImageBitmap(resizedBitmap);
		}

		// warning if the picture file is missing
		if (!isReady()) {
			tv = new TextView(parent.getContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
			tv.setTextColor(Color.BLACK);
			par = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			par.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(44),
					DisplayScaler.scaleValue(13), 0);
			tv.setLayoutParams(par);
			rl.addView(tv);
			
			tv.setText("Picture file not found");
		}

		addCheckBox(rl);

		return rl;
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	protected int getSortOrder() {
		return 5;
	}

	@Override
	public int compareTo(Object obj) {
		return compareByTypeAndName((ListItem)obj);
	}

	@Override
	public int compareByTypeAndName(ListItem obj) {
		// Category ordering applies only against a FileItem whose type differs from this one's;
		// every other case goes to the base comparison. An item with a category sorts after one
		// without, and two items without categories keep the base ordering.
		if (obj instanceof FileItem && !obj.getType().equals(getType())) {
			FileItem fileItem = (FileItem)obj;
			if (setupEntry == null || fileItem.getSetupEntry() == null) {
				if (setupEntry != null) {
					return 1;
				} else if (fileItem.getSetupEntry() != null) {
					return -1;
				} else if (fileItem.getSetupEntry() == null) {
					// keep default sorting
				} else  {
					return 0;
				}
			} else if (!setupEntry.equals(fileItem.getSetupEntry())) {
				if (setupEntry.isInternal() && fileItem.getSetupEntry().isInternal()) {
					return setupEntry.getName().compareToIgnoreCase(fileItem.getSetupEntry().getName());
				} else if (setupEntry.isInternal()) {
					return 1;
				} else if (fileItem.getSetupEntry().isInternal()) {
					return -1;
				} else {
					return setupEntry.getName().compareToIgnoreCase(fileItem.getSetupEntry().getName());
				}
			}
		}
		return super.compareByTypeAndName(obj);
	}

	@Override
	public String getDefaultName() {
		// Returns the full path with the files directory prefix removed, when it is present.
		String show = folderPath + "/" + fileName;
		if (show.startsWith(IRControlApplication.getFilesDirPath())) {
			String defaultDir=IRControlApplication.getFilesDirPath();
			show = show.substring(defaultDir.length());
		}
		return show;
	}

	@Override
	public void onDialogClosed(DialogActivity.ResultListener listener) {
		// Forwards the close to the parent, if there is one.
		if (getParent() != null) {
			getParent().onDialogClosed(listener);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Requires equal file names. Then a matching non-null category or a matching folder makes
		// the items equal; otherwise the result is true only when this item has no folder. Objects
		// that are not FileItems fall back to the base equality.
		if (obj instanceof FileItem) {
			if (fileName.equals(((FileItem)obj).fileName)) {
				if (setupEntry != null && setupEntry.equals(((FileItem)obj).setupEntry)) {
					return true;
				} else if (folderPath != null 
						&& folderPath.equals(((FileItem)obj).folderPath)
						&& fileName.equals(((FileItem)obj).fileName)) {
					return true;
				}
				return folderPath == null;
			}
		}
		return super.equals(obj);
	}

	public void setSetupEntry(PageFileRef setupEntry) {
		this.setupEntry = setupEntry;
	}
	
	@Override
	public boolean isMatch(ListItem obj, String oldPath, String newPath) {
		if (obj instanceof FileItem) {
			String s = folderPath + "/" + fileName;
			if (s.startsWith(IRControlApplication.getFilesDirPath())) {
				s = s.substring(IRControlApplication.getFilesDirPath().length());
			}
			if (s.equals(oldPath)) {
				parsePath(newPath);
				return true;
			}
		} else if (obj instanceof SetupItemTask && setupEntry != null) {
			// For a category item whose setting equals this item's category, only the folder is
			// replaced by newPath.
			SetupItemTask pictureCategoryItem = (SetupItemTask)obj;
			if (pictureCategoryItem.getSetting() != null && setupEntry.equals(pictureCategoryItem.getSetting())) {
				folderPath = newPath;
			}
		}
		return false;
	}
	
	@Override
	public DataItem[] getDataItems() {
		// Reports the category path as the single data item; an unresolved item reports none.
		if (setupEntry != null) {
			return new DataItem[] {new DataItem(DataItem.ItemType.PICCATEGORY, setupEntry.getPath())};
		}
		return new DataItem[0];
	}

	@Override
	public String getType() {
		return "Picture";
	}
	
	@Override
	public ListItem[] getSubItems() {
		return new ListItem[0];
	}
	
	public PageFileRef getSetupEntry() {
		return this.setupEntry;
	}

	@Override
	public boolean isGroup() {
		return getParent() != null;
	}
	
	@Override
	public void detach() {
		// Drops both category references before the base detach.
		setupEntry = null;
		originalSetupEntry = null;
		super.detach();
	}
	
	@Override
	public String getKey() {
		String key = super.getKey();
		if (setupEntry != null) {
			// Prefixes the base key with the category path, or with the internal id for internal
			// categories. It then strips the files directory prefix so the key stays relative.
			key = !setupEntry.isInternal() ? setupEntry.getPath() + "/" + super.getKey() : setupEntry.getInternalId() + "/" + super.getKey();
			if (key.startsWith(IRControlApplication.getFilesDirPath())) {
				key = key.substring(IRControlApplication.getFilesDirPath().length());
			}
		}
		return key;
	}
	
	@Override
	public void refreshState() {
		resolveSetupEntry();
		// As in ListItem.refreshState, a marked and resolved item gets its default import mode
		// (only the first call sets it).
		if (isMarked() && isResolved()) {
			initImportMode(defaultImportMode());
		}
		// A file named "NONE" counts as ready without any file lookup.
		if ("NONE".equals(fileName)) {
			setReady(true);
			return;
		}
		// The path relative to the files directory is checked in the trigger store first. It is
		// then resolved to a disk path through IRControlApplication.
		String show = (folderPath!=null && folderPath.startsWith(IRControlApplication.getFilesDirPath()) ? folderPath.substring(IRControlApplication.getFilesDirPath().length()) : folderPath) + "/" + fileName;
		if (ContentStore.getTrigger().hasFile(show)) {
			setReady(true);
			return;
		}
		show = IRControlApplication.resolveFilePath(show);
		File file = new File(show);
		// A missing file clears ready; an existing file sets it.
		if (!file.exists()) {
			setReady(false);
			return;
		}
		setReady(true);
	}

	@Override
	protected ImportMode defaultImportMode() {
		// Gives OVERWRITE when a file already exists at folderPath/fileName and IMPORT otherwise;
		// the path is checked as it stands, without resolving.
		String path = folderPath + "/" + fileName;
		File f = new File(path);
		if (f.exists()) {
			return ImportMode.OVERWRITE;
		} else {
			return ImportMode.IMPORT;
		}
	}

	public PageFileRef getOriginalSetupEntry() {
		return originalSetupEntry;
	}
}
