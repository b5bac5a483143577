/*
 * Holds one list entry whose public fields VSCommonItemConverter fills by reflection from JSON,
 * each field's FieldKey giving the JSON name, or comma-separated alternatives, and the conversion
 * type. Parceler handles the class through VSCommonItem$$Parcelable, and it reports its grid span
 * to DataListAdapter through columnSpan.
 */
package com.lanvafen.v8launcher.mvp.model;

import com.lanvafen.v8launcher.DataListAdapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.parceler.Parcel;
import org.parceler.Transient;

@Parcel
public class VSCommonItem implements DataListAdapter.SpanSizeLookup.SpanSizeProvider {
	@FieldKey(key = "theme_id")
	public String id;
	@FieldKey(key = "hot_tag", type = FieldKey.Type.Bool)
	public boolean isHotTag;
	@FieldKey(key = "css", type = FieldKey.Type.Int)
	public int css;
	@FieldKey(key = "download_url")
	public String downloadUrl;
	/**
	 * Either JSON key fills this field; whichever non-empty one the JSON iteration reaches last is
	 * kept.
	 */
	@FieldKey(key = "icon,icon_url")
	public String icon;
	@FieldKey(key = "name,title")
	public String title;
	@FieldKey(key = "banner")
	public String bigPicture;
	@FieldKey(key = "content,description")
	public String content;
	@FieldKey(key = "size")
	public String size;
	@FieldKey(key = "web_url")
	public String webUrl;
	@FieldKey(key = "price")
	public String price;
	/**
	 * Filled only from a JSON array; a scalar under this key converts to null and is not set.
	 */
	@FieldKey(key = "detail_images", type = FieldKey.Type.Array)
	public String[] detailImages;
	@FieldKey(key = "like")
	public String approvingCount; //点赞次数
	@FieldKey(key = "package")
	public String packageName; //包名
	@FieldKey(key = "gp_paid_id")
	public String gp_paid_id; //商品id
	@FieldKey(key = "recommend_pictures", type = FieldKey.Type.Array)
	public String[] configurationPictures; //配置界面图片(android)
	@FieldKey(key = "download_count")
	public String downloadCount; //下载次数
	@FieldKey(key = "icon_id")
	public String iconId;
	@FieldKey(key = "jump_css", type = FieldKey.Type.Int)
	public int jump_css;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface FieldKey {
		/**
		 * 在 json 中对应key名称, 如果想兼容多个字段名, 则以','做分隔符, 如"name,title"
		 */
		String key() default "";

		/**
		 * Picks the conversion in VSCommonItemConverter.convertStringToValue; Array takes effect
		 * only for JSON array values.
		 */
		Type type() default Type.String;

		enum Type {
			Long, Int, Bool, String, Float, Double, Array
		}
	}

	/**
	 * Left out of the parcel, so it is back to 1 after unparceling; the converter also leaves it
	 * alone because it carries no FieldKey.
	 */
	@Transient
	public int columnSpan = 1;

	@Override
	public int getSpanSize() {
		return columnSpan;
	}
}
