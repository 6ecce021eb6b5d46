/*
 * Builds a navigation popup that lays out the modules returned by CloudUtil.LoadNavMenu as a grid
 * of three cells per row, each with an icon and a name. Each cell carries its module JSON as its
 * view tag and uses the caller's click listener, so the caller decides what a tap does. The grid
 * is built in the constructor, so the menu loads on the calling thread before the popup can be
 * shown. A tap above the menu panel closes the popup.
 */
package com.lannotix.cloudapps.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.DensityUtil;
import com.lannotix.cloudapps.uitl.FormUtil;

public class NavMenuDialog extends PopupWindow {

    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    private View mMenuView;
    private Activity context;
	private CloudJsonArray moduleList;
	private OnClickListener moduleOnClick;
	private LinearLayout layout_pop;

    private Handler handler;
    public NavMenuDialog(Activity context, final OnClickListener itemsOnClick) {
        super(context);
        this.context = context;
        this.moduleOnClick = itemsOnClick;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.dialog_navmenu, null);
        layout_pop =  (LinearLayout) mMenuView  
                .findViewById(R.id.pop_layout);  
        // 设置弹出窗体的View
        this.setContentView(mMenuView); 
        this.setWidth(LayoutParams.FILL_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置窗体消失动画
        this.setAnimationStyle(R.style.dialogWindowAnim);
        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        
        // On ACTION_UP, a touch whose y is above the top of pop_layout closes the popup. Returning
        // true consumes every touch on the root view.
        mMenuView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        
        ShowMenu();
    }
    
    private void ShowMenu() {
    	moduleList=CloudUtil.LoadNavMenu(context).getJSONArray("rows");
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screen_width=	wm.getDefaultDisplay().getWidth();
		// Each cell gets a third of the screen less margins: a 1080px width gives (1080-40)/3-10 =
		// 336px. This is turned into dp and back for the cell width, and the height adds 20dp for
		// the name label.
		int module_size = DensityUtil.px2dip(context, (screen_width-40)/3-10);
		int module_width =DensityUtil.dip2px(context,module_size );
		int module_height =DensityUtil.dip2px(context,module_size +20 );
		LinearLayout line_view =null;
		// A width of 0 with weight 1.0 makes the three cells in a row share its width equally.
		LinearLayout.LayoutParams module_lp =new LinearLayout.LayoutParams(0, module_height,1.0f);
		module_lp.gravity=Gravity.CENTER;
		module_lp.bottomMargin=10;
		module_lp.topMargin=10;
		module_lp.leftMargin=10;
		module_lp.rightMargin=10;
		LinearLayout.LayoutParams name_lp =new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		name_lp.gravity=Gravity.CENTER;
		int i;
		if (moduleList!=null){
			for(i=0;i<moduleList.length();i++){
				// A new row starts at indexes 0, 3, 6 and so on; line_view keeps the current row
				// for the cells that follow.
				if (i%3 ==0){
					line_view = new LinearLayout(context);
					line_view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, module_height));
					layout_pop.addView(line_view);
				}
				
				CloudJsonObject module=moduleList.getJSONObject(i);
				LinearLayout module_view = new LinearLayout(context);
				module_view.setOrientation(LinearLayout.VERTICAL);
				module_view.setLayoutParams(module_lp);
				module_view.setOnClickListener(moduleOnClick);
				// The tag lets the shared click listener find out which module was tapped through
				// getTag.
				module_view.setTag(module);
				line_view.addView(module_view);
				
				ImageView module_image = new ImageView(context);
				module_image.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, module_width));
				module_view.addView(module_image);
				FormUtil.SetModuleIcon(context,module_image,module.getString("module_code"));
				
				TextView module_name = new TextView(context);
				module_name.setLayoutParams(name_lp);
				module_name.setGravity(Gravity.CENTER);
				module_name.setText(module.getString("key_name"));
				module_name.setTextColor(context.getResources().getColor(R.color.black));
				module_view.addView(module_name);	
			}
			// fill the last row with empty cells
			int space_count = (3-moduleList.length()%3)%3;
			for(i=0;i<space_count;i++){
				moduleList.getJSONObject(i);
				LinearLayout module_view = new LinearLayout(context);
				module_view.setLayoutParams(module_lp);
				line_view.addView(module_view);
			}
		}
	}
}
