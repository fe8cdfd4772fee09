/*
 * A JSONObject subclass that copies a utilTree's items into itself with the same type-to-getter
 * mapping as utilJSON.tree2object.
 */
package vdcs.util.code;

import vdcs.util.code.json.JSONException;
import vdcs.util.code.json.JSONObject;
import vdcs.util.utilTree;

/**
 * @description 支持String、num、long、double、tree 等结构
 *
 */
public class utilJSONObject extends JSONObject{

	// 公共 对接&转换
	public void extractTree(utilTree tree){
		// A null tree leaves the object unchanged, and on a JSONException the items copied before
		// the error stay, and the error goes to utilJSON.eJSON.
		if(tree != null){
			try{
				tree.doBegin();
				for(int t = 1; t <= tree.getCount(); t++){
					String itemType = tree.getItemType();
					switch(itemType){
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
			}catch(JSONException e){
				utilJSON.eJSON(e);
			}
		}
	}
}
