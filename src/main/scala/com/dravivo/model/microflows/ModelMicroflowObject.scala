package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

import scala.annotation.tailrec
import scala.collection.JavaConverters._

/**
 * An object of a microflow (event, activity, split, merge or parameter) and the sequence flows
 * that start or end at it.
 */
trait ModelMicroflowObject extends ModelElement {

  // Declared again so that Java callers holding a ModelMicroflowObject see them.
  def getId(): UUID

  def getContainer(): ModelElement

  /**
   * The microflow or rule this object lies in; for an object inside a loop that is the microflow
   * of the loop.
   */
  def modelerMicroflow: ModelMicroflowBase = findModelerMicroflow(this)

  @tailrec
  private def findModelerMicroflow(parent: ModelElement): ModelMicroflowBase = parent match {
    case micro: ModelMicroflowBase => micro
    case _ => findModelerMicroflow(parent.getContainer)
  }

  /**
   * The sequence flows of the microflow that end at this object, in model order.
   */
  def getIncomingSequenceFlows: java.util.List[ModelSequenceFlow] =
    modelerMicroflow.getSequenceFlows.asScala.filter(seqFlow => seqFlow.getDestinationPointer == this).asJava

  /**
   * The sequence flows of the microflow that start at this object, in model order.
   */
  def getOutgoingSequenceFlows: java.util.List[ModelSequenceFlow] =
    modelerMicroflow.getSequenceFlows.asScala.filter(seqFlow => seqFlow.getOriginPointer == this).asJava
}
