/*
 * Turns utilTree, utilTable and utilMap data into JSON text through utilJSONObject and JSONArray.
 * tree2object reads a tree with its cursor and picks a getter for each item by its type name.
 * mapObject starts from the map's "var" tree and adds the other entries. JSONException is logged
 * under the "json" category through eJSON, and callers then get "" or a partly filled object.
 */
package vdcs.util.code;

import vdcs.util.VDCSException;
import vdcs.util.VDCSXCML;
import vdcs.util.code.json.JSONArray;
import vdcs.util.code.json.JSONException;
import vdcs.util.utilMap;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * 基于JSON包轻量化
 *
 * @description 支持String、num、long、double、map、table、tree 等结构
 *
 */
public class utilJSON{
	// 序列化
	public static String treeString(utilTree tree){
		// Trees default to the object form and tables to the array form.
		return treeStringo(tree);
	}

	public static String tableString(utilTable table){
		return tableStringa(table);
	}

	// tree 序列化为 JSON 对象字串
	public static String treeStringo(utilTree tree){
		// Stays "" when serialization throws.
		String result = "";
		try{
			utilJSONObject jobj = tree2object(tree);
			result = jobj.toString();
		}catch(JSONException e){
			eJSON(e);
		}
		return result;
	}

	// tree 序列化为 JSON 数组字串
	public static String treeStringa(utilTree tree){
		String result = "";
		try{
			JSONArray jary = new JSONArray();
			// Wraps the one tree object in an array, giving text of the form [{...}].
			jary.put(tree2object(tree));
			result = jary.toString();
		}catch(JSONException e){
			eJSON(e);
		}
		return result;
	}

	// table 序列化为 JSON 数组字串
	public static String tableStringa(utilTable table){
		String result = "";
		try{
			JSONArray jary = new JSONArray();
			// The cast selects put(Object), so the whole list becomes one element of the array.
			jary.put((Object) VDCSXCML.table2list(table));
			result = jary.toString();
		}catch(JSONException e){
			eJSON(e);
		}
		return result;
	}

	public static String mapString(utilMap maps){
		String result = "";
		try{
			utilJSONObject jobj = mapObject(maps);
			result = jobj.toString();
		}catch(Exception e){
			eJSON(e);
		}
		return result;
	}

	public static utilJSONObject mapObject(utilMap maps){
		// The items of the "var" tree become top-level fields, and the loop skips the "var" key so
		// it is not added again; a null tree gives an empty object.
		utilTree treeVar = maps.getTree("var");
		utilJSONObject jobj = tree2object(treeVar);
		try{
			// doBegin resets the cursor, and each pass reads the current item and then calls
			// doMove, getCount times in all.
			maps.doBegin();
			for(int m = 1; m <= maps.getCount(); m++){
				String key = maps.getItemKey();
				if(!key.equals("var")){
					switch(maps.getItemType()){
						case "String":
							jobj.put(key, maps.getItemValueString());// put字串结构自动加单引号
							break;
						case "tree":
							jobj.put(key, VDCSXCML.tree2map(maps.getItemValueTree()));
							break;
						case "table":
							jobj.put(key, (Object) VDCSXCML.table2list(maps.getItemValueTable()));
							break;
						default:
							jobj.put(key, maps.getItemValueString());
							break;
					}
				}
				maps.doMove();
			}
			// On a JSONException the object filled so far is still returned.
			return jobj;
		}catch(JSONException e){
			eJSON(e);
		}
		return jobj;
	}

	/**
	 * 按项类型将 tree 转为 JSON 对象
	 * @param tree
	 *
	 * @return
	 */
	public static utilJSONObject tree2object(utilTree tree){
		utilJSONObject jsono = new utilJSONObject();
		if(tree != null){
			 try{
				tree.doBegin();
				// The cursor walk is doBegin, then getCount passes, each reading getItemKey and
				// one getter before doMove.
				for(int t = 1; t <= tree.getCount(); t++){
					String itemType = tree.getItemType();
					switch(itemType){
						// "double" and "num" both read getItemValueNum, "byte" reads as int, and
						// any other type name falls to getItemValueReal.
						case "double":
							jsono.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "int":
							jsono.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "num":
							jsono.put(tree.getItemKey(), tree.getItemValueNum());
							break;
						case "byte":
							jsono.put(tree.getItemKey(), tree.getItemValueInt());
							break;
						case "long":
							jsono.put(tree.getItemKey(), tree.getItemValueLong());
							break;
						default:
							jsono.put(tree.getItemKey(), tree.getItemValueReal());
							break;
					}
					tree.doMove();
				}
			}catch(JSONException e){
				eJSON(e);
			}
		}
		return jsono;
	}

	// E
	public static void eJSON(Throwable e){
		eJSON(e, "");
	}

	/**
	 * Logs under the "json" category with the given refer text; the one-argument form passes "".
	 */
	public static void eJSON(Throwable e, String refer){
		VDCSException.esave("json", e, refer);
	}

	public static void log(String msg){
		VDCSException.save("json", msg);
	}
}
