/*
 * Provides the fixed list of book categories, built from an inline table. toString returns the
 * name, so a spinner can show these objects directly.
 */
package lib;

import java.util.ArrayList;
import java.util.List;

public class BookCategory {
	/**
	 * 分类编号
	 */
	public String CategoryID;
	/**
	 * 分类名称
	 */
	public String CategoryName;
	/**
	 * 重写toString方法，供spinner下拉框使用
	 */
	@Override  
    public String toString() {  
        return CategoryName;  
    } 
	
  /**
   * 获取所有书籍分类
   * 
   * @return
   */
  public static List<BookCategory> GetCategoryList() {
	  List<BookCategory> list = new ArrayList<BookCategory>() ;
	  // Entries are separated by ';' and each one splits on ':' into display name, then id.
	  String[] items = "文学名著:wxmz;武侠传奇:wxcq;革命战争:gmzz;民间故事:mjgs;神话传说:shcs;外国作品:wgzp;文革作品:wgzp1;现代作品:xdzp;历史故事:lsgs;人物传记:rwzj;少儿教育:sejy;成语故事:cygs".split(";") ;
	  for(String item : items){
		  BookCategory cate = new BookCategory() ;
		  cate.CategoryName = item.split(":")[0] ;
		  cate.CategoryID = item.split(":")[1] ;
		  list.add(cate) ;
	  }
	  return list;
  }
}
