/*
 * For each image field that has a form view, registers every local file path in that view as an
 * attachment record on the server. It appends each returned key_name to the field's comma-joined
 * value in entity and adds the file to files for later upload. At the first response whose id is
 * not 200 it stops and returns that response.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;

import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.view.ui.FormFieldLayout;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class AttachUtil {
	/**
	 * 提交附件，并把附件的key_name追加到主数据对应的字段上
	 */
	public static CloudJsonObject SubmitAttach(Context ctx, TableEntity table,
			CloudJsonObject module, Map<String,String> entity, Map<String, FormFieldLayout> views,
			List<FormFile> files) {
		// Starts as an id-200 result, so a table with no local image files reports success.
		CloudJsonObject sresult=CloudJsonObject.Parse("{\"id\":\"200\"}");
		for (FieldEntity field : table.getFieldList()) {
			if (field.getDataType().equals("image")) {
				FormFieldLayout view=views.get(field.getKeyName());
				if(view==null) continue;
				String new_value = null;
				if(module!=null){
					new_value=module.getString(field.getKeyName()+"_id");
				}
				// The value starts from module's "<key>_id" or empty, and each key adds a leading
				// comma: from "" with keys a and b it becomes ",a,b".
				if(new_value==null){
					new_value="";
				}
				for(String value:view.getValues()){
					if (!value.startsWith("http://") && !value.equals("")) {
						File file = new File(value);
						sresult = AddAttachmentRecord(ctx,
								table, file);
						if (sresult.getInt("id") == 200) {
							String key_name = sresult.getJSONObject("params")
									.getString("key_name");
							new_value = new_value + "," + key_name;
							files.add(new FormFile(value));
						} else {
							// Entity values for earlier fields and files already added to the list
							// are kept when returning early.
							return sresult;
						}
					}
				}
				entity.put(field.getKeyName(), new_value);
			}
		}
		return sresult;		

	}
	
	/**
	 * 第一步，获得附件key_name与id
	 */
	public static CloudJsonObject AddAttachmentRecord(Context ctx,
			TableEntity table, File file) {
		CloudJsonObject sresult = CloudUtil.getJSONObject(ctx,
				String.format(
						"op=Add&_type=json&cloud=attachment_record&table_name=%s&file_name=%s",
						 table.getKeyName(), URLEncoder.encode(file.getName())));
		return sresult;
	}

}
