/*
 * Copies a JDBC result set into a list of CommonRecord rows plus a list of column labels,
 * optionally keeping only a 1-based row window and a total row count for paging. Every result-set
 * constructor goes through loadRecords, which resets all state first. A null result set therefore
 * yields an empty wrap with total 0.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.system.PropertyManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultWrap
{
  private ArrayList records;
  private ArrayList metaData;
  private int totalRows;

  public ResultWrap()
  {
	  this.records = new ArrayList();
	  this.metaData = new ArrayList();
	  this.totalRows = 0;
  }

  /**
   * When startRow is greater than endRow, all rows are kept. Rows outside the window are still
   * counted, which lets the total reflect rows scanned, not just rows stored.
   */
  private void loadRecords(ResultSet rs, int startRow, int endRow, int total) throws ApplicationException {
	  this.records = new ArrayList();
	  this.metaData = new ArrayList();
	  this.totalRows = 0;
	  if (rs == null) return;
	  try {
		  ResultSetMetaData md = rs.getMetaData();

		  int columnCount = md.getColumnCount();
		  int rowCount = 0;

		  int inputStartRow = startRow;
		  int inputEndRow = endRow;

		  if (startRow > endRow) {
			  startRow = 1;
			  endRow = Integer.MAX_VALUE;
		  }

		  for (int indexOfColumn = 0; indexOfColumn < columnCount; ++indexOfColumn) {
			  this.metaData.add(indexOfColumn, 
					  md.getColumnLabel(indexOfColumn + 1));
		  }
		  // The row cap is read from the maxRow property on every pass and never drops below
		  // 20000. The cap only stops reading when the requested window is a real range (start
		  // below end). For example, a window of 21 to 30 against a large result stops after 20000
		  // rows, keeps rows 21 to 30, and reports a total of 20000 when no total was given.
		  while (true) {
			  int maxRow = 0;
			  try {
				  PropertyManager.getInstance();
				  maxRow = Integer.parseInt(PropertyManager.getProperty("maxRow"));
			  }
			  catch (Exception e) {
			  }
			  if (maxRow < 20000) {
				  maxRow = 20000;
			  }
			  if ((!rs.next()) || ((rowCount >= maxRow) && (inputStartRow < inputEndRow)))
				  break;
			  ++rowCount;
			  if ((rowCount < startRow) || (rowCount > endRow)) continue;

			  CommonRecord tempRecord = new CommonRecord();

			  for (int indexOfColumn = 1; indexOfColumn <= columnCount; ++indexOfColumn)
			  {
				  String fieldName = md.getColumnLabel(indexOfColumn);
				  int type = md.getColumnType(indexOfColumn);
				  Object value = rs.getObject(indexOfColumn);
				  // Field names are uppercased and stored with their 1-based column index.
				  tempRecord.addField(fieldName.toUpperCase(), type, value, 
						  indexOfColumn);
			  }
			  this.records.add(tempRecord);
		  }

		  // A negative total means the number of rows read is used; any other value is taken as
		  // given.
		  if (total < 0)
			  this.totalRows = rowCount;
		  else
			  this.totalRows = total;
	  }
	  catch (SQLException sqle) {
		  throw new ApplicationException(sqle);
	  }
  }

  public ResultWrap(ResultSet rs) throws ApplicationException
  {
	  loadRecords(rs, 1, Integer.MAX_VALUE, -1);
  }

  public ResultWrap(ResultSet rs, int total) throws ApplicationException {
	  loadRecords(rs, 1, Integer.MAX_VALUE, total);
  }

  public ResultWrap(ResultSet rs, int startRow, int endRow) throws ApplicationException
  {
	  loadRecords(rs, startRow, endRow, -1);
  }

  public ResultWrap(ResultSet rs, int startRow, int endRow, int total) throws ApplicationException {
	  loadRecords(rs, startRow, endRow, total);
  }

  public List getMetaData() {
	  return this.metaData;
  }

  public void setMetaData(ArrayList metadata) {
	  this.metaData = metadata;
  }

  public void addRecord(CommonRecord record) {
	  this.records.add(record);
  }

  public void removeRecord(int index) {
	  this.records.remove(index);
  }

  public boolean isEmpty() {
	  if (length() <= 0)
		  return true;
	  return false;
  }

  public int length() {
	  return this.records.size();
  }

  public CommonRecord getRecord(int index) {
	  return (CommonRecord)this.records.get(index);
  }

  public List getTotalRecord()
  {
	  return this.records;
  }

  public int getrsTotalrows()
  {
	  return this.totalRows;
  }

  public void setRsTotalrows(int totalrows){
	  this.totalRows = totalrows;
  }
}
