package com.dravivo.core.objectmanagement

import java.io.{InputStream, OutputStream}

import com.dravivo.systemwideinterfaces.core.{IDravivoObject, IContext}

/**
 * FileDocument methods address content through the document object; store, retrieve and delete use
 * a string id.
 */
trait FileStore {
    def writeFile(context: IContext, fileDocument: IDravivoObject, content: InputStream): Unit

    def deleteFile(context: IContext, fileDocument: IDravivoObject): Unit

    def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream

    def getContentLength(context: IContext, fileDocument: IDravivoObject): Long

    def store(input: InputStream): String

    def retrieve(id: String): OutputStream

    def delete(id: String ): Boolean

}
