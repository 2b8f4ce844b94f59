/*
 * Detects file documents by checking whether a type is a subclass of System.FileDocument.
 * deleteFileDocument checks the object's own type and, only when it matches, asks the component's
 * file-document processor to delete the stored file.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

public class FileDocuments 
{
	public static void deleteFileDocument(LocalComponent component, IContext context, IDravivoObject object) 
	{
		if (component.core().isSubClassOf("System.FileDocument", object.getType())) 
		{
			// Delete file from 'FileSystem'.
			component.fileDocumentProcessor().deleteFile(context, object);
		}
	}
	
	public static boolean isFileDocument(ICore core, IMetaObject metaObject) 
	{
		return core.isSubClassOf("System.FileDocument", metaObject.getName());
	}
}
