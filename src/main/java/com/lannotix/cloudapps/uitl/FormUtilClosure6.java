package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.OptionEntity;
import com.lannotix.cloudapps.view.PageFormActivity;

import java.util.List;
import java.util.Map;

// FormUtil.AddSelectListener 的选项选择：select/radio 单选，checkbox 多选(值以逗号连接)
class FormUtilClosure6 implements View.OnClickListener {
	private final FieldEntity field;
	private final Activity ctx;
	private final Map<String, String> entity;

	// valueView 的文本由 PageFormActivity.SetFieldValue 设置
	FormUtilClosure6(FieldEntity field, Activity ctx, View valueView, Map<String, String> entity) {
		this.field = field;
		this.ctx = ctx;
		this.entity = entity;
	}

	@Override
	public void onClick(View v) {
		final List<OptionEntity> items = field.getItems();
		String[] names = CloudUtil.ListToArray(items);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle("请选择<" + field.getFieldName() + ">");
		if (field.getDataType().equals("checkbox")) {
			// 已选的值
			final boolean[] checked = new boolean[items.size()];
			String value = entity.get(field.getKeyName());
			if (value != null) {
				for (String s : value.split(",")) {
					for (int i = 0; i < items.size(); i++) {
						if (items.get(i).getOptionValue().equals(s))
							checked[i] = true;
					}
				}
			}
			builder.setMultiChoiceItems(names, checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							checked[which] = isChecked;
						}
					})
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StringBuffer text = new StringBuffer();
							StringBuffer value = new StringBuffer();
							for (int i = 0; i < items.size(); i++) {
								if (checked[i]) {
									if (value.length() > 0) {
										text.append(",");
										value.append(",");
									}
									text.append(items.get(i).getOptionName());
									value.append(items.get(i).getOptionValue());
								}
							}
							((PageFormActivity) ctx).SetFieldValue(field, text.toString(), value.toString());
						}
					})
					.setNegativeButton("取消", null);
		} else {
			builder.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OptionEntity option = items.get(which);
					((PageFormActivity) ctx).SetFieldValue(field, option.getOptionName(), option.getOptionValue());
				}
			});
		}
		builder.show();
	}
}
