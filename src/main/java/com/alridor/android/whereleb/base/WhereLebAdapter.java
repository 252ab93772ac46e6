/*
 * Feeds list rows from a DataList instead of ArrayAdapter's own array: getCount and getItem read
 * dList, so updates go through setList or clearList, each of which notifies the attached view.
 */
package com.alridor.android.whereleb.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.views.ItemView;

public abstract class WhereLebAdapter extends ArrayAdapter<ItemView> {
	protected DataList dList = null;
	protected LayoutInflater inflater = null;
	
	public WhereLebAdapter(Context context, int textViewResourceId, DataList nList) {
		super(context, textViewResourceId);
		// Works on nList.duplicate(), not on the caller's object.
		dList = nList.duplicate();
		inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);	
	}
	
	public void setList(DataList nList) {
		if(dList!=null) {
			// An existing dList is updated in place with the new list, create time and update
			// flag.
			dList.setList(nList.getList());
			dList.setCreateTime(nList.getCreateTime());
			dList.setUpdate(nList.shouldUpdate());
		}else {
			dList = nList.duplicate();
		}
		
		notifyDataSetChanged();
	}
	
	public void clearList() {
		if(dList!=null && dList.getList()!=null) {
			dList.getList().clear();
			notifyDataSetChanged();
		}
	}
	
	public int getCount() {
		int res = 0;
		
		if(dList!=null && dList.getList()!=null) {
			res = dList.getList().size();
		}
		
		return res;
	}
	
	public ItemView getItem(int index) {
		ItemView iView = null;
		
		// An index at or past the end yields null, e.g. size 3 and index 3.
		if(dList!=null && dList.getList()!=null && index<dList.getList().size()) {
			iView = (ItemView)dList.getList().get(index);
			
		}
		
		return iView;
	}
}
