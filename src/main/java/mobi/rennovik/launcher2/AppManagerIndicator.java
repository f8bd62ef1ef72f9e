/*
 * Updates the app manager's title area as the paged layout changes page. Each page from 0 to 3
 * sets its own title text, indicator image and icon, matching the order in which
 * AppManagerActivity inflates the pages. Any other index leaves the views unchanged.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppManagerIndicator extends LinearLayout implements Indicator{
	
    public AppManagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void gotoPage(int index) {
		ImageView indicator = (ImageView) findViewById(R.id.app_manager_title_indicator_img);
		ImageView indicatorIcon = (ImageView) findViewById(R.id.app_manager_title_icon);
		TextView indicatorText = (TextView) findViewById(R.id.app_manager_title);
		
		if (index == 0) {
			indicatorText.setText(R.string.app_manager_title_task_manager);
			indicator.setImageResource(R.drawable.app_manager_indicator_atm);
			indicatorIcon.setImageResource(R.drawable.app_manager_icon_atm);

		} else if (index == 1) {
			indicatorText.setText(R.string.app_manager_title_uninstaller);
			indicator.setImageResource(R.drawable.app_manager_indicator_uninstall);
			indicatorIcon.setImageResource(R.drawable.app_manager_icon_uninstall);
		} else if (index == 2) {
			indicatorText.setText(R.string.app_manager_title_app2sd);
			indicator.setImageResource(R.drawable.app_manager_indicator_app2sd);
			indicatorIcon.setImageResource(R.drawable.app_manager_icon_app2sd);
		} else if (index == 3) {
			indicatorText.setText(R.string.app_manager_title_phone_status);
			indicator.setImageResource(R.drawable.app_manager_indicator_info);
			indicatorIcon.setImageResource(R.drawable.app_manager_icon_status);
		}
	}
	
}
