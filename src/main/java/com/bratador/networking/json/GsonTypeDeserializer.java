package com.bratador.networking.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Deserializes into a Type, so generic targets keep their type arguments; Gson parse errors reach
 * the caller.
 */
public class GsonTypeDeserializer<T> implements JsonDeserializer<T> {
	private Type _typeOfT;

	public GsonTypeDeserializer(Type typeOfT) 
	{ 
		_typeOfT = typeOfT;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T fromJson(String json)
	{
		Gson gson = JsonHelper.getGson();
		T obj = (T)gson.fromJson(json, _typeOfT);
		return obj;
	}

}
