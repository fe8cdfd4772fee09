/*
 * Builds HashMap-based utilODObject values from utilMap and utilTree data, the same way utilJSON
 * builds JSON objects. mapObject fills the result from the map's "var" tree through tree2object,
 * skips the "var" key, and adds the other entries by their type. tree2object walks the tree cursor
 * and picks a getter by each item's type name. Errors go to eOD under the "od" category, and the
 * object filled so far is returned.
 */
package vdcs.util.code;

import vdcs.util.VDCSException;
import vdcs.util.VDCSXCML;
import vdcs.util.code.json.JSONException;
import vdcs.util.utilMap;
import vdcs.util.utilTree;

/**
 * ObjectDisplay
 *
 * @description 支持String、num、long、double、map、table、tree 等结构
 *
 */
public class utilOD {
	// OD
	public static utilODObject mapObject(utilMap maps) {
		utilTree treeVar = maps.getTree("var");
		// A null "var" tree gives an empty object, and the other entries are added after it.
		utilODObject jobj = tree2object(treeVar);
		try {
			maps.doBegin();
			for (int m = 1; m <= maps.getCount(); m++) {
				String key = maps.getItemKey();
				if (!key.equals("var")) {
					switch (maps.getItemType()) {
						case "String":
							jobj.put(key, maps.getItemValueString());
							break;
						case "tree":
							jobj.put(
								key,
								VDCSXCML.tree2map(maps.getItemValueTree())
							);
							break;
						case "table":
							// HashMap.put takes any Object, so the table list needs no cast here,
							// unlike in utilJSON.
							jobj.put(
								key,
								VDCSXCML.table2list(maps.getItemValueTable())
							);
							break;
						default:
							jobj.put(key, maps.getItemValueString());
							break;
					}
				}
				maps.doMove();
			}
			// Both exits return the same object, so the caller gets the entries added so far even
			// after an error.
			return jobj;
		} catch (JSONException e) {
			eOD(e);
		}
		return jobj;
	}

	/**
	 * 按项类型将 tree 转为 utilODObject
	 * @param tree
	 *
	 * @return
	 */
	public static utilODObject tree2object(utilTree tree) {
		utilODObject obj = new utilODObject();
		if (tree != null) {
			try {
				tree.doBegin();
				// Each pass reads the item at the cursor and then moves on, getCount times after
				// doBegin.
				for (int t = 1; t <= tree.getCount(); t++) {
					String itemType = tree.getItemType();
					switch (itemType) {
						// "double" and "num" share getItemValueNum, "byte" is read as int, and
						// unknown types use getItemValueReal.
						case "double":
							obj.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "int":
							obj.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "num":
							obj.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "byte":
							obj.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "long":
							obj.put(tree.getItemKey(), tree.getItemValueLong());
							break;
						default:
							obj.put(tree.getItemKey(), tree.getItemValueReal());
							break;
					}
					// 下一个
					tree.doMove();
				}
			} catch (JSONException e) {
				eOD(e);
			}
		}

		return obj;
	}

	// E
	public static void eOD(Throwable e) {
		eOD(e, "");
	}

	public static void eOD(Throwable e, String refer) {
		// Logs under the "od" category, and the one-argument form passes an empty refer.
		VDCSException.esave("od", e, refer);
	}

	public static void log(String msg) {
		VDCSException.save("od", msg);
	}
}
