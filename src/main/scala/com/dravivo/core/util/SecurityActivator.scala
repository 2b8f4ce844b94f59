/*
 * An OSGi component that, on activation, finds a security policy file and replaces the framework's
 * conditional permission table with that file's entries. Start resolves the file from a framework
 * property or a default name. setupSecurity puts an all-permissions entry for this bundle's own
 * location first, parses the file into statements and commits everything in one update. Both
 * injected references must be set before start runs, and all messages are logged at debug level.
 */
package com.dravivo.core.util

import java.io.File
import java.util.ConcurrentModificationException

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.core.util.SecurityActivator._
import com.dravivo.logging.ILogManager
import org.osgi.framework.{BundleContext, BundleException}
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin

import scala.io.Source

@Component(immediate = true)
class SecurityActivator {
  var logManager: ILogManager = _
  var cpAdmin: ConditionalPermissionAdmin = _

	@Reference
  def setLogManager(logManager: ILogManager) = {
    this.logManager = logManager
  }

	@Reference
  def setCPAdmin(cpAdmin: ConditionalPermissionAdmin) = {
    this.cpAdmin = cpAdmin
  }

	@Activate
	def start(context: BundleContext) {
		getPolicyFile(context) match {
			case Some(policyFile) => setupSecurity(policyFile, context)
			case None => logInfo("No custom Java security found -> skipping")
		}
	}

	private def setupSecurity(policyFile: File, context: BundleContext): Unit = {

		// A SecurityManager is installed only when none exists yet and the java.security.policy
		// system property is set.
		if (System.getSecurityManager == null && System.getProperty("java.security.policy") != null) {
			System.setSecurityManager(new SecurityManager)
		}

		logInfo("Starting security set up")

		// This entry grants AllPermission to this bundle's location and is placed first, so this
		// bundle keeps full rights under the new table.
		val ourBundleAllPermissions : String = "ALLOW {[org.osgi.service.condpermadmin.BundleLocationCondition \"" +
			context.getBundle.getLocation + "\"]" +
			"(java.security.AllPermission \"*\" \"*\")" +
			"} \"Management Agent Policy\""

		val policySource = Source.fromFile(policyFile)
		// The finally block closes the file even if parsing throws.
		val encodedInfos = try ourBundleAllPermissions :: parseAndSplitPolicies(policySource) finally policySource.close()

		logInfo(s"Loading conditional permissions (${encodedInfos.size}) ...")

    val update = cpAdmin.newConditionalPermissionUpdate
    val infos = update.getConditionalPermissionInfos
    // Clearing the update's list means the commit replaces every existing entry rather than
    // appending to them.
    infos.clear()

		encodedInfos.foreach(encodedInfo => {
			try {
        val newConditionalPermissionInfo = cpAdmin.newConditionalPermissionInfo(encodedInfo)
				logInfo(s"  Adding: $newConditionalPermissionInfo")
        infos.add(newConditionalPermissionInfo)
			} catch {
				case e: Exception =>
					// Any bad statement aborts before commit, so the framework's current
					// permissions stay as they were.
					throw new SecurityException(s"Failed creating security permission -> $encodedInfo] <-", e)
			}
		})

		// Commit returns false when the permission table changed after this update was created.
		if (!update.commit())
			throw new ConcurrentModificationException("Failed committing updated security permissions. Permissions changed during update.")
		else
			logInfo("Finished loading conditional permissions.")
	}

  private def logInfo(msg: String) = logManager.getLogNode("SecurityActivator").debug(msg)

	private def getPolicyFile(context:BundleContext): Option[File] = {

		// A file named explicitly but missing is an error, while a missing default file only means
		// security setup is skipped.
		def noPolicyFile(policyFile: File) = throw new BundleException(s"No policy file at: ${policyFile.getAbsolutePath}")
		def noDefaultPolicyFile(policyFile: File): Option[Nothing] = {
			logInfo(s"No default security file set up at ${policyFile.getAbsolutePath}")
			None
		}

		context.getProperty(SecurityPolicyFileSystemPropertyName) match {
			case null =>
				val defaultPolicyFile = "security.policy"
				logInfo(s"No policy file passed as system property ($SecurityPolicyFileSystemPropertyName), trying default $defaultPolicyFile")
				toFile(defaultPolicyFile, noDefaultPolicyFile)
			case userDefinedPolicyFile => toFile(userDefinedPolicyFile, noPolicyFile)
		}
	}

	private def toFile(policyFilePath: String, fileNotFound: File => Option[File]): Option[File] = {
		var policyFile = new File(policyFilePath)

		// The path is tried as given first, then resolved under the user.dir directory.
		if (!policyFile.isFile) {
			policyFile = new File(System.getProperty("user.dir"), policyFilePath)
		}

		if (policyFile.isFile) {
			logInfo(s"Loading security policy file located at: ${policyFile.getAbsolutePath}")
			Some(policyFile)
		} else fileNotFound(policyFile)
	}
}

object SecurityActivator {
	val SecurityPolicyFileSystemPropertyName = "com.dravivo.policy.file"

/**
	* Splits up and filters the input source to a list of security policy statements.
	 *
	 * @param securityPolicy A source consisting of policy statements.
	* @return List of policy statements as strings.
	*/
	def parseAndSplitPolicies(securityPolicy: Source) = {
		// Blank buffers are skipped, such as the empty one flushed when the first statement
		// starts.
		def addIfNotEmpty(policy: String, acc: List[String]) = if (policy.trim.isEmpty) acc else acc :+ policy

		def isStartOfNewPolicy(line: String): Boolean = {
			val allow = "ALLOW\\s+\\{".r
			val deny = "DENY\\s+\\{".r
			val accept = "ACCEPT\\s+\\{".r
			// Uppercasing and removing whitespace between keyword and brace lets "allow  {" match
			// as ALLOW{.
			val upperLine = accept.replaceAllIn(deny.replaceAllIn(allow.replaceAllIn(line.toUpperCase, "ALLOW{"), "DENY{"), "ACCEPT{")
			upperLine.contains("ALLOW{") || upperLine.contains("DENY{") || upperLine.contains("ACCEPT{")
		}

		// Only lines whose trimmed text starts with # are dropped; a # later in a line is kept.
		val lines = securityPolicy.getLines.filterNot(_.trim.startsWith("#"))
		var buffer = ""
		// The buffer collects the statement in progress from trimmed lines joined with no
		// separator, so "ALLOW {", "[cond]", "(perm)", "}" becomes "ALLOW {[cond](perm)}"; a line
		// that starts a new statement flushes the previous one.
		val cps = lines.foldLeft(List[String]())((acc, line) => {
			if (isStartOfNewPolicy(line)) {
				val policy = buffer
				buffer = line.trim
				addIfNotEmpty(policy, acc)
			} else {
				buffer += line.trim
				acc
			}
		})
		// The last statement has no following keyword line, so it is flushed here.
		addIfNotEmpty(buffer, cps)
	}
}
