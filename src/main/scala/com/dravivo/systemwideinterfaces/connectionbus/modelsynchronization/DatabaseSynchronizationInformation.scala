/*
 * Describes a database synchronization request: whether to create the database, its name, a reason
 * code, the DDL commands to run, and deparameterized query texts.
 */
package com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization

trait DatabaseSynchronizationInformation {

  def shouldCreateDatabase: Boolean;
  def getDDLCommands: java.util.List[SQLCommand];
  /**
   * Adding and clearing DDL commands both return DatabaseSynchronizationInformation, so calls can
   * be chained.
   */
  def addDDLCommands(commands: java.util.List[SQLCommand]): DatabaseSynchronizationInformation;
  def clearDDLCommands: DatabaseSynchronizationInformation;
  def getDeparameterizedQueries: java.util.List[String];
  def getReason: Int;
  def getDatabaseName: String;
}
