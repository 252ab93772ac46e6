/*
 * Keeps a list of ItemView objects with a creation time and an update flag; duplicate makes a copy
 * with its own list that holds the same item objects.
 */
package com.alridor.android.whereleb.data;

import com.alridor.android.whereleb.views.ItemView;

import java.util.ArrayList;

public class DataList {
	private ArrayList<ItemView> list = null;
	private boolean update = false;
	private long createTime = -1;

	private DataList() {

	}

	DataList(ArrayList<?> list, long createTime, boolean shouldUpdate) {
		if (this.list == null)
			this.list = new ArrayList<ItemView>();
		setList(list);
		this.createTime = createTime;
		update = shouldUpdate;
	}

	/**
	 * Clears and refills the held list from l, casting each element to ItemView, so l must be
	 * non-null and hold only ItemView instances, or a ClassCastException is thrown.
	 */
	public void setList(ArrayList<?> l) {
		if (list == null)
			list = new ArrayList<ItemView>();
		list.clear();
		for (Object iv : l) {
			list.add((ItemView) iv);
		}
	}

	public DataList duplicate() {
		DataList retDataList = new DataList();
		retDataList.createTime = createTime;
		retDataList.update = update;
		retDataList.setList(getList());
		return retDataList;
	}

	public ArrayList<?> getList() {
		return list;
	}

	public void setUpdate(boolean val) {
		update = val;
	}

	public boolean shouldUpdate() {
		return update;
	}

	public void setCreateTime(long val) {
		createTime = val;
	}

	public long getCreateTime() {
		return createTime;
	}
}
