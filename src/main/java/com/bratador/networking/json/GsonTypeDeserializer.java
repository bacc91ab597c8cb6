/*
 * Turns JSON text into a value of a fixed reflective Type, which may be generic, using
 * JsonHelper's shared Gson; exceptions propagate to the caller.
 */
package com.bratador.networking.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonTypeDeserializer<T> implements JsonDeserializer<T> {
	private Type _typeOfT;

	public GsonTypeDeserializer(Type typeOfT) 
	{ 
		_typeOfT = typeOfT;
	}
	
	@Override
	public T fromJson(String json)
	{
		Gson gson = JsonHelper.getGson();
		return gson.fromJson(json, _typeOfT);
	}

}
