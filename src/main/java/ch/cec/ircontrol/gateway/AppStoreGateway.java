/*
 * Exposes every installed app that has a launch intent as two dynamic properties with paths
 * "<package>#icon" and "<package>#name". resolve splits such a path back into package and suffix
 * and asks the package manager for the app's icon bitmap or its label. getProperties2 only lists
 * paths; the values are loaded one by one in resolve, and failures are logged and give null.
 */
package ch.cec.ircontrol.gateway;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.DeviceDescriptor;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class AppStoreGateway implements DeviceDescriptor {

	/**
	 * Returns null when the icon is not a BitmapDrawable or the package lookup fails.
	 */
	private Bitmap loadIcon( String appId )
	{
		try {
			Drawable icon = IRControlApplication.getInstance().getPackageManager().getApplicationIcon(appId);
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
		} catch ( Exception e )
		{
			Log.logError( "Error while loading App icon from " + appId, LogCategory.CONFIGURATION );		
		}
		return null;
	}

	@Override
	public DynamicProperty[] getProperties2() 
	{
		ArrayList<DynamicProperty> properties = new ArrayList<DynamicProperty>();
		
        List<ApplicationInfo> installedApps = IRControlApplication.getInstance().getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<String> added = new ArrayList<String>();
        for (ApplicationInfo app : installedApps) {

        	String appName = app.packageName;
            // Apps without a launch intent are skipped, so only apps that can be started appear.
            if (IRControlApplication.getInstance().getPackageManager().getLaunchIntentForPackage(appName) != null) 
            {
            	properties.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), app.packageName + "#icon" ));
            	properties.add(new DynamicProperty(DynamicProperty.SourceType.System, getGatewayId(), app.packageName + "#name" ));
            }
        }
        
		return properties.toArray( new DynamicProperty[properties.size()] );
	}


	@Override
	public String getTypeName() {
		return "AppStore";
	}

	@Override
	public String getGatewayId() {
		return "AppStore";
	}
	
	public Object resolve( DynamicProperty property )
	{
		if ( property != null )
		{

			// Splits on '#', e.g. "org.sample.player#icon" gives the package and "icon"; any path
			// without exactly one '#' resolves to null.
			String[] parts = property.getPath().split("[#]");
			if ( parts.length == 2 )
			{
				if ( "icon".equals( parts[1] ) )
				{
					return loadIcon( parts[0] );
				}
				else if ( "name".equals( parts[1] ) )
				{
					try {
				        PackageManager pm = IRControlApplication.getInstance().getPackageManager();
				       
				        // getApplicationInfo throws for an unknown package; that is caught below,
				        // logged and null is returned.
				        ApplicationInfo appInfo = pm.getApplicationInfo( parts[0], 0 );
				        if ( appInfo != null )
				        	return appInfo.loadLabel( pm );
				        else
				        	Log.logError( "App with Id " + parts[0] + " does not exist", LogCategory.CONFIGURATION );
					} catch ( Exception e )
					{
						Log.logErrorWithCause( "Error while loading AppInfo for App " + parts[0], LogCategory.CORE, e );
					}
				}
			}
		}
		
		return null;
	}


}
