package mobi.rennovik.launcher2;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

/**
 * A live folder item: stores the query URI, an optional base intent and a display mode, and offers
 * app-info and market actions.
 */
class LiveFolderInfo extends FolderInfo implements ItemInfo.ItemPackage {
    /** The URI against which the live folder queries to get the contents of the folder. */
    Uri uri;
    
    /** The base intent if available. */
    Intent baseIntent;

    /** The live folder display mode. */
    int displayMode;

    LiveFolderInfo() {
        itemType = 3;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // uri must be set before saving; uri.toString() on a null uri throws NullPointerException.
        values.put("uri", uri.toString());
        // Without a base intent the "intent" column is simply not put.
        if (baseIntent != null) {
            values.put("intent", baseIntent.toUri(0));
        }
        values.put("displayMode", displayMode);
    }

	@Override
	public List<EditAction> getAvailableActions(View v, Launcher launcher) {
		List<EditAction> actions = super.getAvailableActions(v, launcher);
		addAppInfoAction(v, actions, launcher);
		addMarketActions(v, actions, launcher);
		return actions;
	}

	@Override
	public String getPackageName(Launcher launcher) {
		return launcher.getPackageNameFromIntent(baseIntent);
	}
}
