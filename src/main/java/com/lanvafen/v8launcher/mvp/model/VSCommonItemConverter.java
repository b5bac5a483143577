/*
 * Builds VSCommonItem objects or subclasses from JSON by reflection. parse instantiates the class,
 * maps every JSON name from the FieldKey annotations of the class and its superclasses to a field
 * through putField, then walks the JSON keys, converting scalars with convertStringToValue and
 * arrays element by element with convertComponentTypeToValue or a recursive parse for object
 * elements. convertBase64ToItem first decodes a Base64 string into JSON text and then calls parse.
 * Unknown keys are ignored, and a key that fails to convert is logged while parsing goes on with
 * the other keys.
 */
package com.lanvafen.v8launcher.mvp.model;

import android.text.TextUtils;
import android.util.Base64;

import android.support.v4.util.ArrayMap;
import com.lanvafen.v8launcher.mvp.model.VSCommonItem.FieldKey;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VSCommonItemConverter
{
	private static final boolean DEBUG = false;

	private static final String TAG = VSCommonItemConverter.class
			.getSimpleName();

	/**
	 * Returns null for a null or empty string and when the decoded text is not a JSON object;
	 * otherwise returns the item from parse.
	 */
	public static <Item extends com.lanvafen.v8launcher.mvp.model.VSCommonItem> Item convertBase64ToItem(
			String base64, Class<Item> clazz)
	{
		Item item = null;
		if (!TextUtils.isEmpty(base64))
		{
			byte[] decodeMessageContent = Base64.decode(base64.getBytes(),
					Base64.DEFAULT);
			String messageContent = new String(decodeMessageContent);
			JSONObject jsonObject = null;
			try
			{
				jsonObject = new JSONObject(messageContent);
				item = parse(jsonObject, clazz);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return item;
	}

	/**
	 * 把 value 转换为与类型相对应的值, value will be Integer if type == int.class
	 */
	public static Object convertComponentTypeToValue(Class<?> type,
			String value)
	{
		// Only String, int, long, boolean and float are handled and any other type returns null; a
		// parse error, such as "abc" for int.class, becomes a RuntimeException, which parse's
		// per-key catch then logs.
		Object result = null;
		try
		{
			if (type == String.class)
			{
				result = value;
			} else if (type == int.class)
			{
				result = Integer.parseInt(value);
			} else if (type == long.class)
			{
				result = Long.parseLong(value);
			} else if (type == boolean.class)
			{
				result = Boolean.parseBoolean(value);
			} else if (type == float.class)
			{
				result = Float.parseFloat(value);
			} else
			{
				value = null;
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * 把 string value 按 key 的类型要求转换为对应的值
	 */
	public static Object convertStringToValue(FieldKey key, String value)
	{
		Object result = null;
		// An empty value or a null key yields null, which parse takes as leaving the field
		// unchanged.
		if (!TextUtils.isEmpty(value) && key != null)
		{
			try
			{
				switch (key.type())
				{
				// "10" parses directly; "10.5" fails Integer.parseInt and is truncated to 10
				// through Float.
				case Int:
					try
					{
						result = Integer.parseInt(value);
					} catch (Exception e)
					{
						// 值可能是浮点数形式, 如 10.0
						result = (int) Float.parseFloat(value);
					}
					break;
				// Always goes through Float, so a plain "7" also gives 7L.
				case Long:
					// 值可能是浮点数形式, 如 10.0
					result = (long) Float.parseFloat(value);
					break;
				case String:
					result = value;
					break;
				case Bool:
					// Only "true", in any letter case, gives true; "1" or "yes" give false.
					result = Boolean.parseBoolean(value);
					break;
				case Float:
					result = Float.parseFloat(value);
				// Array and Double land here and yield null.
				default:
					break;
				}
			} catch (Exception e)
			{
				// Any conversion failure is rethrown with the key list and the value, for example
				// "css, value: abc couldn't be converted!".
				throw new RuntimeException(key.key() + ", value: " + value
						+ " couldn't be converted!");
			}
		}
		return result;
	}

	public static <Item extends com.lanvafen.v8launcher.mvp.model.VSCommonItem> Item parse(
			final JSONObject jsonObject, Class<Item> clazz)
	{
		Item item = null;
		try
		{
			// Needs an accessible no-argument constructor; failure here ends the whole parse
			// instead of returning null.
			item = clazz.newInstance();
		} catch (InstantiationException e)
		{
			throw new RuntimeException(e);
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		ArrayMap<String, Field> fieldArrayMap = new ArrayMap<String, Field>();
		// Subclass fields are registered first and putField never replaces a name already present,
		// so a subclass field wins over a superclass field claiming the same JSON name.
		while (clazz != null)
		{
			putField(clazz, fieldArrayMap);
			clazz = (Class<Item>) clazz.getSuperclass();
		}
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext())
		{
			final String key = iterator.next();
			try
			{
				Object value = jsonObject.get(key);
				if (value instanceof JSONArray)
				{
					JSONArray jsonArray = (JSONArray) value;
					Field field = fieldArrayMap.get(key);
					// A JSON array is applied only to a field whose FieldKey type is Array,
					// otherwise the key is ignored; every field in the map carries FieldKey, so
					// getAnnotation is non-null here.
					if (field != null
							&& field.getAnnotation(FieldKey.class).type() == FieldKey.Type.Array)
					{
						Class<?> componentClass = field.getType()
								.getComponentType();
						Object array = Array.newInstance(componentClass,
								jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++)
						{
							// Primitive and String elements are converted from their text form;
							// any other element class is parsed recursively from a JSON object
							// with the same rules.
							if (componentClass.isPrimitive()
									|| componentClass == String.class)
							{
								Array.set(
										array,
										i,
										convertComponentTypeToValue(
												componentClass, jsonArray.get(i)
														.toString()));
							} else
							{
								// 数组里是复杂对象
								Object itemInArray = parse(
										jsonArray.getJSONObject(i),
										(Class<com.lanvafen.v8launcher.mvp.model.VSCommonItem>) componentClass);
								Array.set(array, i, itemInArray);
							}
							field.set(item, array);
						}
					}
				} else
				{
					Field field = fieldArrayMap.get(key);
					// JSON null is skipped; any other scalar, numbers and booleans included, is
					// converted from its toString text, so 3 becomes "3" and then the int 3.
					if (field != null && value != JSONObject.NULL)
					{
						FieldKey parseKey = field
								.getAnnotation(FieldKey.class);
						Object v = convertStringToValue(parseKey,
								value.toString());
						if (v != null)
						{
							field.set(item, v);
						}
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return item;
	}

	private static void putField(Class<?> clazz,
			ArrayMap<String, Field> fieldArrayMap)
	{
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields)
		{
			FieldKey parseKey = field.getAnnotation(FieldKey.class);
			if (parseKey != null)
			{
				// For example "icon,icon_url" registers both "icon" and "icon_url" for the icon
				// field.
				String key = parseKey.key();
				// Each split name is checked on its own, so a name such as "title" that a subclass
				// field claimed is not overwritten by a later field's "name,title".
				if (!fieldArrayMap.containsKey(key))
				{
					// 可能有需要兼容映射多个字段
					String[] keys = key.split(",");
					if (keys != null)
					{
						for (String k : keys)
						{
							if (!fieldArrayMap.containsKey(k))
							{
								fieldArrayMap.put(k, field);
							}
						}
					} else
					{
						fieldArrayMap.put(key, field);
					}
				}
			}
		}
	}
}
