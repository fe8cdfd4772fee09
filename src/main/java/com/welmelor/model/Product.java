/*
 * Mutable holder for one product's data. Price, stock, commission and commission_percent are all
 * Strings, so nothing here checks that they are numbers or keeps commission consistent with its
 * percentage. Image references are kept in five independent slots: imagePath plus personal_pic
 * through personal_pic4. id and goods_id are separate fields with their own accessors and no link
 * between them. Every accessor reads or writes its field directly, with no validation or copying
 * of values.
 */
package com.welmelor.model;

public class Product {
	private String price ;
	private String name ;
	private String imagePath ;
	private String description ;
	private String comment ;
	/**
	 * The extra images are numbered fields rather than a list, so adding another slot needs a new
	 * field and its own accessor pair.
	 */
	private String personal_pic ;
	private String personal_pic2 ;
	private String personal_pic3 ;
	private String personal_pic4 ;
	//佣金
	private String commission ;
	//佣金百分比
	private String commission_percent ;
	//库存
	private String stock ;
	//商品ID
	private String id ;
	//商品编码
	private String goods_id ;
	// 是否是修改
	private boolean isChange  ;
	//来自品牌
	private String from_brand ;
	/**
	 * @return the from_brand
	 */
	public String getFrom_brand() {
		return from_brand;
	}
	/**
	 * @param from_brand the from_brand to set
	 */
	public void setFrom_brand(String from_brand) {
		this.from_brand = from_brand;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCommission_percent() {
		return commission_percent;
	}
	public void setCommission_percent(String commission_percent) {
		this.commission_percent = commission_percent;
	}
	public String getGoods_id() {
		return goods_id;
	}
	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The flag defaults to false for a new instance, so a caller must call setChange(true) to mark
	 * an edit.
	 */
	public boolean isChange() {
		return isChange;
	}
	public void setChange(boolean isChange) {
		this.isChange = isChange;
	}
	public String getStock() {
		return stock;
	}
	public void setStock(String stock) {
		this.stock = stock;
	}
	public String getCommission() {
		return commission;
	}
	public void setCommission(String commission) {
		this.commission = commission;
	}
	public String getPersonal_pic() {
		return personal_pic;
	}
	public void setPersonal_pic(String personal_pic) {
		this.personal_pic = personal_pic;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getPersonal_pic2() {
		return personal_pic2;
	}
	public void setPersonal_pic2(String personal_pic2) {
		this.personal_pic2 = personal_pic2;
	}
	public String getPersonal_pic3() {
		return personal_pic3;
	}
	public void setPersonal_pic3(String personal_pic3) {
		this.personal_pic3 = personal_pic3;
	}
	public String getPersonal_pic4() {
		return personal_pic4;
	}
	public void setPersonal_pic4(String personal_pic4) {
		this.personal_pic4 = personal_pic4;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	
}
