/*
 * Turns JSON text into an instance of a fixed class using JsonHelper's shared Gson; any exception
 * is printed and null is returned.
 */
package com.bratador.networking.json;

import com.google.gson.Gson;

public class GsonClassDeserializer<T> implements JsonDeserializer<T> {
	private Class<T> _classOfT;

	public GsonClassDeserializer(Class<T> classOfT) 
	{ 
		_classOfT = classOfT;
	}
	
	@Override
	public T fromJson(String json)
	{
		T obj = null;

		try
		{
			Gson gson = JsonHelper.getGson();

			obj = gson.fromJson(json, _classOfT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return obj;
	}

}
