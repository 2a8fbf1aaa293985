/*
 * Holds one comic image's server ID, title, cover, image and size, which defaults to 200 by 250.
 */
package models;

public class ComicImageInfo {
	/**
	 * 图片在服务器上的图片ID
	 */
	public String ImageID;
	
	/**
	 * 图片标题
	 */
	public String Title;
	
	/**
	 * 图片封面
	 */
	public String CoverPic;
	
	public String Image;
	
	/**
	 * 图片宽度，如无设置默认200
	 */
	public int Width=200;
	
	/**
	 * 图片高度，如无设置默认250
	 */
	public int Height=250;
}
