/*
 * Keeps objects in a process-wide table keyed by int ids, so only an id has to travel in an Intent
 * extra. push stores an object and returns a new id, peek reads, and pop reads and then removes. A
 * missing extra yields id -1, which finds nothing and gives null.
 */
package eu.calrator.coupani.tool;

import android.content.Intent;
import android.util.SparseArray;

@Deprecated
public class ObjectStore {

	private static ObjectStore instance;

	private SparseArray<Object> objectTable;
	private int maxId;

	private ObjectStore() {
		objectTable = new SparseArray<Object>();
		maxId = 1;
	}


	public static ObjectStore instance() {
		if (instance == null) {
			instance = new ObjectStore();
		}
		return instance;
	}


	public static ObjectStore i() {
		return instance();
	}


	public void push(Object gObj, Intent gIntent, String gIntentName) {
		int storeId = push(gObj);
		gIntent.putExtra(gIntentName, storeId);
	}


	public int push(Object gObj) {
		// Pre-incrementing from 1 makes the first id 2, and ids only grow, so append always adds
		// keys in ascending order.
		int id = ++maxId;
		objectTable.append(id, gObj);
		return id;
	}


	public Object peek(Intent gIntent, String gIntentName) {
		int storeId = gIntent.getIntExtra(gIntentName, -1);
		return peek(storeId);
	}


	public Object peek(int gId) {
		return objectTable.get(gId);
	}


	public Object pop(Intent gIntent, String gIntentName) {
		int storeId = gIntent.getIntExtra(gIntentName, -1);
		return pop(storeId);
	}


	public Object pop(int gId) {
		Object o = objectTable.get(gId);
		objectTable.remove(gId);
		return o;
	}

}
