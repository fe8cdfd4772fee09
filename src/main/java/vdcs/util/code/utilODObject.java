/*
 * A HashMap from item key to value that can copy a utilTree's items into itself, choosing a getter
 * by each item's type name as utilOD.tree2object does. Because it is a HashMap, a repeated key
 * replaces the earlier value.
 */
package vdcs.util.code;

import java.util.HashMap;

import vdcs.util.utilTree;

/**
 * HashMap based
 *
 * @description 支持String、num、long、double、tree 等结构
 *
 */
public class utilODObject extends HashMap<String, Object> {
	// 公共 对接&转换
	public void extractTree(utilTree tree) {
		// A null tree changes nothing, and any Exception goes to utilOD.eOD while the items
		// already copied stay.
		if (tree != null) {
			try {
				tree.doBegin();
				for (int t = 1; t <= tree.getCount(); t++) {
					String itemType = tree.getItemType();
					switch (itemType) {
						case "double":
							this.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "int":
							this.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "num":
							this.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "byte":
							this.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "long":
							this.put(tree.getItemKey(), tree.getItemValueLong());
							break;
						default:
							this.put(tree.getItemKey(), tree.getItemValueReal());
							break;
					}
					tree.doMove();
				}
			} catch (Exception e) {
				utilOD.eOD(e);
			}
		}
	}
}
