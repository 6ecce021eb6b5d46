/*
 * Sets a list footer's text after a page load. It hides the progress view, then shows either a
 * load-more prompt or the total record count.
 */
package com.lannotix.cloudapps.uitl;

import android.view.View;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.CommonEntity;

import java.util.List;

public class PagerUtil {
	
	// 列表底部：还有记录时显示“加载更多”，否则显示记录总数
	public static void setFooter(View footer, Integer total, List<CommonEntity> list)
	{
		TextView more = (TextView) footer.findViewById(R.id.more);
		footer.findViewById(R.id.progress).setVisibility(View.GONE);
		// Example: 20 loaded out of a total of 35 shows load more, while 35 out of 35 shows the
		// count text. total must not be null, because it is unboxed for the comparison.
		if (list.size() < total){
			more.setText(R.string.load_more_data);
		}else{
			more.setText("共" + total + "条记录");
		}
	}
}
