/*
 * Draws a red rounded count bubble over another view. The constructor wraps the target in a new
 * FrameLayout, placed at the target's old index with its old layout params, stacks the bubble at
 * the top right and leaves it hidden. show and hide only toggle visibility, and callers set the
 * count through the inherited setText.
 */
package com.lannotix.cloudapps.uitl;

// 覆盖在目标控件上的小徽标（数字气泡），按广为流传的开源 BadgeView（android-viewbadger）
// 的样子在这里编写：位置 2 是右上角。

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	
	public BadgeView(Context ctx, View target)
	{
		super(ctx);
		// Red fill with an 8 dp corner radius, and 4 dp side padding below, so one digit shows as
		// a round bubble and longer counts as a pill.
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(DensityUtil.dip2px(ctx, 8));
		setBackgroundDrawable(background);
		setGravity(Gravity.CENTER);
		int padding = DensityUtil.dip2px(ctx, 4);
		setPadding(padding, 0, padding, 0);
		
		// 用一个FrameLayout替换目标控件，把目标控件和徽标放进去
		ViewGroup parent = (ViewGroup) target.getParent();
		// The target must already sit inside a ViewGroup. Its index and layout params are kept so
		// the container takes exactly its slot.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The target is removed first because a view can have only one parent; adding it to the
		// container while it is still attached would throw.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(ctx);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		// Starts hidden; show makes it visible.
		setVisibility(View.GONE);
	}
	
	// 2:右上（徽标已放在右上角）
	public void setBadgePosition(int position)
	{
	}
	
	public void show()
	{
		setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		setVisibility(View.GONE);
	}
}
