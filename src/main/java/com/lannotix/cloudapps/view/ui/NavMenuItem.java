package com.lannotix.cloudapps.view.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.FormUtil;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.WebviewActivity;

public class NavMenuItem extends LinearLayout {

	public NavMenuItem(final Activity context,final CloudJsonObject jfeature) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nav_menu_item, this);
		ImageView icon = (ImageView) findViewById(R.id.icon_feature);
		
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
        int screen_width = manager.getDefaultDisplay().getWidth();
        // Icon side in pixels is (width - 60) * 8 / 40, e.g. a width of 1080 gives 1020 * 8 / 40 =
        // 204; multiplying before dividing keeps integer precision.
        int icon_size = (screen_width-60)*8/40;
        LinearLayout.LayoutParams iconlp = (LayoutParams) icon.getLayoutParams();
        iconlp.width = icon_size;
        iconlp.height = icon_size;
        icon.setLayoutParams(iconlp);
		String cloud = CloudUtil.getCloudByUrl(jfeature.getString("url"));
		FormUtil.SetCloudIcon(context,icon,cloud);
		
		TextView title = (TextView) findViewById(R.id.lab_title);
		title.setText(jfeature.getString("key_name"));
		
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String url = jfeature.getString("url");
				if(url.startsWith("web://")){
					url = url.substring(6);
					Intent intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", jfeature.getString("key_name"));
					context.startActivity(intent);					
				}else{
					String cloud = CloudUtil.getCloudByUrl(jfeature.getString("url"));
					String op = CloudUtil.getCloudOpByUrl(jfeature.getString("url"));
					// Only op "List" opens a list; a null or any other op falls through to the
					// form screen, which receives the op string.
					if("List".equals(op)){
						Intent intent = new Intent(context, PageListActivity.class);
						intent.putExtra("cloud", cloud);
						intent.putExtra("title", jfeature.getString("key_name"));
						String defquery = jfeature.getString("defquery");
						// The query extra is added only when the feature defines defquery.
						if(defquery != null){
							intent.putExtra("query", defquery);
						}
						context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, PageFormActivity.class);
						intent.putExtra("cloud", cloud);
						intent.putExtra("op", op);
						context.startActivity(intent);
					}
				}
			}
		});
		
		
    	setOnTouchListener(new OnTouchListener() {  
            // Highlight the item while it is pressed
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                if (event.getAction() == MotionEvent.ACTION_DOWN) {  
                	setBackgroundResource(R.color.orange);  
                } else if (event.getAction() == MotionEvent.ACTION_UP  
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {  
                	setBackgroundResource(R.color.white);
                }  
                // Returning false leaves the event to the click listener; resetting on cancel as
                // well as up keeps a press dragged off the tile from staying highlighted.
                return false;  
            }  
        }); 
	}
}
