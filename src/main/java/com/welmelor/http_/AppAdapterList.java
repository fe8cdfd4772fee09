/*
 * Base list adapter that keeps its rows in a utilTable and leaves binding to subclasses through
 * renderView. Adapter positions start at zero while the table's item lookup starts at one, so
 * getItem adds one.
 */
package com.welmelor.http_;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public abstract class AppAdapterList extends BaseAdapter {
	public utilTable tableList = new utilTable();
	public Context context;
	public int layoutID;

	public AppAdapterList(utilTable table, Context context, int id) {
		tableList.setArray(table.getArray());
		this.context = context;
		layoutID = id;
	}

	/**
	 * None of the mutators below call notifyDataSetChanged, so the list refreshes only when the
	 * caller does.
	 */
	public void setData(utilTable table) {
		tableList.setArray(table.getArray());
	}

	public void removeData() {
		tableList.setArray(new String[][] {});
	}

	public void appendData(utilTable table) {
		// Rewinds the source table's cursor, then copies its rows in order by reading the current
		// row and moving on.
		table.doBegin();
		for (int t = 1; t <= table.getRow(); t++) {
			addItem(table.getItemTree());
			table.doItemMove();
		}
	}

	@Override
	public int getCount() {
		return tableList.getRow();
	}

	@Override
	public utilTree getItem(int position) {
		return tableList.getItemTree(position + 1);
	}

	public void addItem(utilTree tree) {
		tableList.addItem(tree);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is supplied, and inflates without a parent.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutID, null);
		}
		return renderView(position, convertView, getItem(position));
	}

	public abstract View renderView(int position, View view, utilTree item);

}
