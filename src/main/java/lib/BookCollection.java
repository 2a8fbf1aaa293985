package lib;

import java.util.ArrayList;

/**
 * 图书分组
 */
public class BookCollection extends ArrayList<Book>{
	
	/**
	 * 当前第几页
	 */
	public int CurrentPage = 1;
	/**
	 * 总页数
	 */
	public int PageCount;
	/**
	 * 记录总数
	 */
	public int RecordCount;
	/**
	 * 当前分类
	 */
	public BookCategory Category;
	
}
