package com.welmelor.model;

/**
 * 佣金记录(佣金管理页的列表项)
 */
public class Commission {
}
