/*
 * Declares file storage in two forms: operations addressed by a file document object and read
 * through a context, and operations on raw streams addressed by a string key that store returns.
 */
package com.dravivo.core.objectmanagement

import java.io.InputStream

import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IContext}

trait FileStore extends StorageService {
    def writeFile(context: IContext, fileDocument: IDravivoObject, content: InputStream): Unit

    def deleteFile(context: IContext, fileDocument: IDravivoObject): Unit

    def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream

    def getContentLength(context: IContext, fileDocument: IDravivoObject): Long

    def store(input: InputStream): String

    def retrieve(id: String): InputStream

    def delete(id: String ): Unit

}
