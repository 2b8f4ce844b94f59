/*
 * Lists what an executor needs for one statement: its text, its parameter list, connection,
 * isolation and commit flags, a timeout, and descriptive texts.
 */
package com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization

/**
 * Describes an SQL command to execute, including parameters.
 */
trait SQLCommand {
  def getValue: String;
  def getParameters: List[Any];
  def mustBeTheOnlyConnection: Boolean;
  def useSuperConnection: Boolean;
  def mustExecuteIsolated: Boolean
  def getTimeout: Int
  def mustCommit: Boolean
  def getDescription: String;

  def getExceptionInfoText: Object

}
