/*
 * Plain mutable holder for one product entry. Every value is kept as a String, including price,
 * sold, cap and commission_percent, so any numeric parsing or formatting is left to callers. The
 * only non-String field is the isAddd flag, read through isAddd() and written through setAddd(),
 * and it defaults to false. Each accessor reads or writes its field directly with no validation,
 * so null and empty values pass through unchanged.
 */
package com.welmelor.model;

public class CopProduct {
	private String commosion ;
	private String imagePath ;
	private String name ;
	private String cap ;
	private String goods_id ;
	//是否添加到商品
	private boolean isAddd ;
	private String price ;
	private String commission_percent;
	private String sold ;
	private String corporation ;
	public String getCorporation() {
		return corporation;
	}
	public void setCorporation(String corporation) {
		this.corporation = corporation;
	}
	public String getSold() {
		return sold;
	}
	public void setSold(String sold) {
		this.sold = sold;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCommission_percent() {
		return commission_percent;
	}
	public void setCommission_percent(String commission_percent) {
		this.commission_percent = commission_percent;
	}
	public boolean isAddd() {
		return isAddd;
	}
	public void setAddd(boolean isAddd) {
		this.isAddd = isAddd;
	}
	public String getGoods_id() {
		return goods_id;
	}
	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}
	public String getCap() {
		return cap;
	}
	public void setCap(String cap) {
		this.cap = cap;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getCommosion() {
		return commosion;
	}
	public void setCommosion(String commosion) {
		this.commosion = commosion;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
