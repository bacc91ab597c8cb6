/*
 * Common contract for turning a JSON string into a T.
 */
package com.bratador.networking.json;

public interface JsonDeserializer<T> {
	public T fromJson(String json);

}
