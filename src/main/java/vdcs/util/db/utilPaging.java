/*
 * Computes page counts and the current page's row offset from a row total and a page size. It
 * builds count and paged query SQL from the db.* settings and renders a page-link bar from the
 * tpl.* templates. Every setting lives in one utilTree under the cfg., db., lang. and tpl.
 * prefixes, which the setters, getSQL and the renderer all share. Callers set the total, page size
 * and page, then call doParse before getSQL, toString or toDTML, because those read _page and
 * _pagetotal as doParse leaves them. toString loads the built-in text template on first use unless
 * loadTemplate or setTemplateTree has already run.
 */
package vdcs.util.db;

import vdcs.util.VDCSXCML;
import vdcs.util.utilCommon;
import vdcs.util.utilTree;

public class utilPaging extends utilCommon {
	/**
	 * Single store for the cfg., db., lang. and tpl. entries; doDestroy releases it and sets the
	 * field to null.
	 */
	private utilTree _tree = null;
	private int _listnum = 20;		//每页显示条数
	/**
	 * Rows on the last page; doParse sets it to the remainder only when the total does not divide
	 * evenly, otherwise it keeps the page size.
	 */
	private int _endnum = 20;		//最后一页显示条数
	private int _total = 0;			//总条数
	private int _pagenum = 5;		//每页显示文本链接的个数（不包括First、Previous、Next、Last的个数和间隙的个数）
	/**
	 * -1 means no page chosen yet; doParse replaces any value outside 1 to the page total with 1.
	 */
	private int _page = -1;			//当前页数
	private int _pagetotal = 1;			//总页数
	/**
	 * Zero-based row offset of the current page, set by doParse.
	 */
	private int _PageBase = 0;		//数据库搜索标记开始位置
	/**
	 * Set once a template is loaded, so toString loads the default only when none has been loaded.
	 */
	private boolean istemplate = false;
	private String _templatePath = "";
	
	//构造函数
	public utilPaging() {
		_tree = new utilTree();
		// cfg.url and cfg.urls both start as a bare '?'; setConfig("url", ...) replaces both and
		// appends page={$page} to cfg.urls.
		_tree.addItem("cfg.url", "?");			//分页参数
		_tree.addItem("cfg.url_connect", "");	//分页参数，在&或?后面的链接符
		_tree.addItem("cfg.urls", "?");			//包含page参数的分页参数
		_tree.addItem("cfg.tpl", "default");	//模板
		
		_tree.addItem("db.table", "");			//数据库表名称
		_tree.addItem("db.id", "id");			//数据库表主键名称
		_tree.addItem("db.field", "*");			//数据库表查询字段名称
		_tree.addItem("db.order", "");			//数据库表排序字段名称
		
		_tree.addItem("lang.unit", "");			//搜索内容单位，如:Records，Articles
		_tree.addItem("lang.names", "");		//搜索内容结果名称，如:Search result, Search matching
	}
	
	//析构函数
	public void destroy() {
		doDestroy();
	}

	//析构函数请求
	public void doDestroy() {
		_tree.doDestroy();_tree = null;
	}

	//返回tree
	public utilTree getTree() {
		return _tree;
	}

	//设置每页显示条数
	public void setListNum(int listNum) {_listnum = listNum;_endnum=listNum;}
	public int getListNum() {return _listnum;}
	public int getEndNum() {return _endnum;}

	//设置总条数
	public void setTotal(int total) {_total = total;}
	public int getTotal() {return _total;}

	//设置当前页
	public void setPage(int page) {_page = page;}
	public int getPage() {return _page;}

	//设置分页个数
	public void setPageNum(int pageNum) {_pagenum = pageNum;}
	public int getPageNum() {return _pagenum;}
	public int getPageTotal() {return _pagetotal;}
	public int getPageBase() {return _PageBase;}

	//设置参数
	public void setConfig(String key,String value) {
		// The url key is special: the raw value goes to cfg.url and a copy with a page placeholder
		// goes to cfg.urls; any other key is stored as cfg.<key>.
		if (key.equals("url")) {
			_tree.setItem("cfg.url", value);
			// Picks the joiner before page={$page}: '?' if the url is empty or has no '?', nothing
			// if it already ends in '?' or '&', else '&'. E.g. list.jsp becomes
			// list.jsp?page={$page} and list.jsp?a=1 becomes list.jsp?a=1&page={$page}; a url
			// already holding {$page} is copied unchanged.
			if (value.indexOf("{$page}") < 0) {
				String tmpurlconnect = "";
				if (value.length() < 1) tmpurlconnect = "?";
				else if (value.indexOf("?") < 0) tmpurlconnect = "?";
				else {
					String tmpRight = value.substring(value.length()-1);
					if (!(tmpRight.equals("?") || tmpRight.equals("&"))) tmpurlconnect = "&";
				}
				value += tmpurlconnect + "page={$page}";
			}
			_tree.setItem("cfg.urls", value);
			return;
		}
		
		_tree.setItem("cfg."+key, value);		
	}

	//返回参数
	public String getConfig(String key) {
		return _tree.getItem("cfg."+key);
	}

	//设置语言
	public void setLang(String key,String value) {
		_tree.addItem("lang."+key,value);
	}
	
	//返回参数
	public String getLang(String key) {
		return _tree.getItem("lang."+key);
	}

	//设置数据库
	public void setDB(String key,String value) {
		_tree.addItem("db."+key,value);
	}
	
	//返回数据库
	public String getDB(String key) {
		return _tree.getItem("db."+key);
	}
	
	//查询SQL语句
	//-type, 类型：count, query, limit
	public String getSQL(String type) {
		// Returns an empty string for an unknown type. The offset uses _page directly, so doParse
		// should run first; page 3 at 20 per page gives limit 40,20.
		String re = "";
		
		String tmpdbtable = _tree.getItem("db.table");
		String tmpdbfield = _tree.getItem("db.field");
		// db.query supplies the optional where condition and gets no default in the constructor.
		String tmpdbquery = _tree.getItem("db.query");
		String tmpdborder = _tree.getItem("db.order");
		if (type.equals("count")) {
			re = "select count(*) from "+tmpdbtable;
			if (tmpdbquery.length()>0) re += " where "+tmpdbquery;
		} else
		if (type.equals("query")) {
			re = "select "+tmpdbfield+" from "+tmpdbtable;
			if (tmpdbquery.length()>0) re += " where "+tmpdbquery;
			if (tmpdborder.length()>0) re += " order by "+tmpdborder;
			re += " limit "+((_page-1)*_listnum)+","+_listnum;
		} else
		if (type.equals("limit")) {
			re = "limit "+((_page-1)*_listnum)+","+_listnum;
		}
		
		return re;
	}
	
	//分页参数整理
	public void doParse() {
		// A total at or below one page leaves _pagetotal as it was, 1 by default. E.g. 45 rows at
		// 20 per page: 45/20 is 2 and 45 > 40, so the last page holds 5 rows and the total becomes
		// 3; 40 rows gives exactly 2 pages and leaves _endnum unchanged.
		if (_total>_listnum) {
			_pagetotal = _total / _listnum;
			if (_total>(_pagetotal * _listnum)) {
				_endnum = _total-_pagetotal*_listnum;
				_pagetotal++;
			}
		}
		// Clamps an unset (-1) or out-of-range page to 1, so the offset below is never negative.
		if (_page>_pagetotal || _page<1)
			_page = 1;
				
		// Page 3 at 20 per page starts at row 40.
		_PageBase = (_page-1)*_listnum;
	}
	
	//输出页码
	@Override
	public String toString() {
		if (!istemplate) loadTemplate("");
		
		String re = "";
		
		String tmptplitem;
		tmptplitem = _tree.getItem("tpl.item");
		// Number templates get the cfg.urls value once, outside the loop; only the page number
		// changes per item.
		tmptplitem = toDisp(tmptplitem,"urls",_tree.getItem("cfg.urls"));

		String tmptplitems;
		tmptplitems = _tree.getItem("tpl.items");
		tmptplitems = toDisp(tmptplitems,"urls",_tree.getItem("cfg.urls"));
		
		//取得页码分页框位置
		int half = _pagenum/2;
		// Centres a window of _pagenum links on the current page, then shifts it to stay within 1
		// to _pagetotal. E.g. 5 links and 10 pages: page 1 gives left -1 and right 3, shifted to
		// 1..5; page 9 gives 7..11, shifted to 6..10; with only 3 pages the window is cut to 1..3.
		int left = _page-half;
		int right = _pagenum+left-1;
		if (left<1) {
			right = right-left+1;
			left = 1;
			if (right>_pagetotal) right = _pagetotal;
		}
		if (right>_pagetotal) {
			left = _pagetotal+left-right;
			right = _pagetotal;
			if (left<1) left = 1;
		}

		//起始页码
		String tmp;
		// After page 1 the linked First and Previous forms are used. On page 1 the plain forms
		// tpl.firsts and tpl.prevs are used instead, and the built-in templates leave those empty.
		if (_page>1) {
			//first
			tmp = _tree.getItem("tpl.first");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",1);
			re += tmp;
			//previous
			tmp = _tree.getItem("tpl.prev");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",_page-1);
			re += tmp;
		} else {
			//first
			tmp = _tree.getItem("tpl.firsts");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",1);
			re += tmp;
			//previous
			tmp = _tree.getItem("tpl.prevs");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",1);
			re += tmp;
		}

		for (int i=left;i<=right;i++) {
			// The current page uses tpl.items, the unlinked form; every other page uses tpl.item.
			if (i==_page) tmp = tmptplitems;
			else tmp = tmptplitem;
			
			tmp = toDisp(tmp,"page",i);
			re += tmp;
		}

		//最后页码
		if (_page==_pagetotal) {
			//next
			tmp = _tree.getItem("tpl.nexts");
			// On the last page the plain next and last forms are used; when _page is below
			// _pagetotal the linked forms point to _page+1 and _pagetotal.
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",_pagetotal);
			re += tmp;
			//last
			tmp = _tree.getItem("tpl.lasts");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",_pagetotal);
			re += tmp;
		} else
		if (_page<_pagetotal) {
			//next
			tmp = _tree.getItem("tpl.next");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",_page+1);
			re += tmp;
			//last
			tmp = _tree.getItem("tpl.last");
			tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));
			tmp = toDisp(tmp,"page",_pagetotal);
			re += tmp;
		}
		
		// The link bar is placed into tpl.frame first, so the later substitutions also fill the
		// {$url} still left in the First links, along with the frame's own placeholders.
		tmp = toDisp(_tree.getItem("tpl.frame"),"items",re);//分页框
		tmp = toDisp(tmp,"url",_tree.getItem("cfg.url"));//分页参数
		tmp = toDisp(tmp,"urls",_tree.getItem("cfg.urls"));//包含{$page}的分页参数
		tmp = toDisp(tmp,"total",_total);//总条数
		tmp = toDisp(tmp,"unit",_tree.getItem("lang.unit"));//搜索内容单位，如:Records，Articles
		tmp = toDisp(tmp,"names",_tree.getItem("lang.names"));//搜索内容结果名称，如:Search result, Search matching
		tmp = toDisp(tmp,"page",_page);//当前页码号
		tmp = toDisp(tmp,"pagetotal",_pagetotal);//总页码

		return tmp;
	}
	
	//载入模板
	public void loadTemplate(String template) {
		// Marks the template as loaded before branching, so toString does not load it again.
		istemplate = true;
		
		String tmp = "";
		String name = "";
		
		// With no name and no template path the built-in text layout is used; with a path but no
		// name, the file named default is read from that path.
		if (template.length() < 1 && _templatePath.length() < 1) template = "__text";
		
		// __table and __text are the built-in layouts. Their First links use {$url}, the raw url,
		// while the other links use {$urls}. Their plain forms are empty, so a First, Previous,
		// Next or Last that does not apply is left out.
		if (template.equals("__table")) {
			//table分页框
			tmp += "<table cellspacing=1 cellpadding=4 class=paging>";
			tmp += "<tr>";
			tmp += "<td class=bar>{$total}{$unit}{$names}</td>";
			tmp += "<td class=bar>{$page}/{$pagetotal}</td>";
			tmp += "{$items}";
			tmp += "</tr>";
			tmp += "</table>";
			_tree.addItem("tpl.frame", tmp);
			//first
			_tree.addItem("tpl.first", "<td class=td><a href=\"{$url}\">First</a></td>");
			_tree.addItem("tpl.firsts", "");
			//previous
			_tree.addItem("tpl.prev", "<td class=td><a href=\"{$urls}\">Previous</a></td>");
			_tree.addItem("tpl.prevs", "");
			//链接页码
			_tree.addItem("tpl.item", "<td class=td><a href=\"{$urls}\">{$page}</a></td>");
			//非链接页码
			_tree.addItem("tpl.items", "<td class=tds><strong><u>{$page}</u></strong></td>");
			//next
			_tree.addItem("tpl.next", "<td class=td><a href=\"{$urls}\">Next</a></td>");
			_tree.addItem("tpl.nexts", "");
			//last
			_tree.addItem("tpl.last", "<td class=td><a href=\"{$urls}\">Last</a></td>");
			_tree.addItem("tpl.lasts", "");
		} else
		if (template.equals("__text")) {
			//text分页框
			_tree.addItem("tpl.frame", "Total: {$total}{$unit}{$names}, {$page}/{$pagetotal}, {$items}");
			//first
			_tree.addItem("tpl.first", "<a href=\"{$url}\">First</a> ");
			_tree.addItem("tpl.firsts", "");
			//previous
			_tree.addItem("tpl.prev", "<a href=\"{$urls}\">Previous</a> ");
			_tree.addItem("tpl.prevs", "");
			//链接页码
			_tree.addItem("tpl.item", "<a href=\"{$urls}\">{$page}</a> ");
			//非链接页码
			_tree.addItem("tpl.items", "<strong><u>{$page}</u></strong> ");
			//next
			_tree.addItem("tpl.next", "<a href=\"{$urls}\">Next</a> ");
			_tree.addItem("tpl.nexts", "");
			//last
			_tree.addItem("tpl.last", "<a href=\"{$urls}\">Last</a> ");
			_tree.addItem("tpl.lasts", "");
		} else {
			if (template.equals("")) name = "default";
			else name = template;
			// Any other name is read as a config file under _templatePath; setTemplateTree falls
			// back to __text when it yields no entries.
			String tmpFile = _templatePath + name + EXT_CONFIG;
			setTemplateTree(VDCSXCML.getFile2Tree(tmpFile));
		}
	}
	
	//设置模板路径
	public void setTemplatePath(String path) {_templatePath = path;}
	
	//设置tree
	public void setTemplateTree(utilTree tree) {
		// A null or empty tree falls back to the text layout; otherwise each entry is copied into
		// _tree under its own key while walking the tree's cursor from doBegin.
		if (tree==null || tree.getCount()==0) loadTemplate("__text");
		else {
			tree.doBegin();
			for (int i=0;i<tree.getCount();i++) {
				_tree.addItem(tree.getItemKey(), tree.getItemValue());
				tree.doMove();
			}
		}	
		istemplate = true;
	}

    //以指定的单项模板和框架模板解析某个不定参数的指定数量
    public static String toShortString(int total,int listNum,int len,String itemTemplate,String template) {
    	String re = "";
    	
		// The page count is total divided by listNum, rounded up: 45 and 20 give 3. One page or
		// fewer returns an empty string.
		int tmpPageTotal = total / listNum;
		if (total>(tmpPageTotal * listNum)) tmpPageTotal++;
		if (tmpPageTotal>1) {
			// Appends any missing placeholder so each page number and the joined links always have
			// a place to go.
			if (itemTemplate.indexOf("{$page}")==-1) itemTemplate+="{$page}";
			if (template.indexOf("{$items}")==-1) template+="{$items}";
			// Links start at page 2, so page 1 gets no link; 3 pages give two anchors, each href
			// being itemTemplate with its page filled in, joined by spaces.
			for(int i=2;i<=tmpPageTotal;i++) {
				re += "<a href=\""+toDisp(itemTemplate, "page", i)+"\">"+i+"</a> ";
			}
			re = re.trim();
			re = toDisp(template, "items", re);
		}
    	
    	return re;
    }
    
	//将主模板的新DTML标签解析到本class内（如果有 <paging:></paging:> 出现的话）
	public String toDTML(String re) {
		// The string tag is replaced first; the second check skips the numeric replacements when
		// no tag starting with <paging: is left.
		if (re.indexOf("<paging:")>-1) {
			re = toReplace(re,"<paging:string>",	toString());
		}
		if (re.indexOf("<paging:")>-1) {
			re = toReplace(re,"<paging:listnum>",	_listnum);
			re = toReplace(re,"<paging:numend>",	_endnum);
			re = toReplace(re,"<paging:total>",		_total);
			re = toReplace(re,"<paging:pagenum>",	_pagenum);
			re = toReplace(re,"<paging:page>",		_page);
			re = toReplace(re,"<paging:pagetotal>",	_pagetotal);
			re = toReplace(re,"<paging:pagebase>",	_PageBase);
		}
		return re;
	}

}
