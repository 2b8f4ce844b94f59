/*
 * Serves static files by resolving each path under either the client-system folder or the public
 * webroot, and refuses any path that leaves it. It sets a content type and answers 304 when the
 * client's If-Modified-Since covers the file's timestamp. Otherwise it sends Expires and
 * Last-Modified headers and copies the file into the response. A missing file gives 404; other
 * failures propagate to the caller.
 */
package com.dravivo.externalinterface.connector;

import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements features for getting static resources from the public webroot and the mxclientsystem folder. Also
 * features caching and if-modified-since functionality.
 */
public class ResourceRequestHandler extends RequestHandler {
    private final Configuration configuration;

    /**
     * HTTP request header identifiers for caching features.
     */
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String LAST_MODIFIED = "Last-Modified";

    /**
     * Files that must never be cached.
     */
    private final Set<String> resourceFilesNotToCache = Sets.newHashSet("mxclientsystem/mxui/mxui.js", "index.html", "");

    /**
     * Directories whose files must never be cached.
     */
    private final Set<String> resourceDirsNotToCache = Sets.newHashSet("css/", "js/","mxclientsystem/mxui/ui/", "mxclientsystem/reporting/ui/");

    public ResourceRequestHandler(LocalComponent component, Configuration configuration) {
        super(component);
        this.configuration = configuration;
    }

    @Override
    protected void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) throws Exception {
        // getFile runs outside the try below, so a path outside the webroot or a failed
        // canonicalization propagates out of this method instead of giving 404.
        File file = getFile(path);
		String mimeType = request.getContext().getMimeType(file.getName());
		if (mimeType == null) {
			logger.debug("Could not get MIME type of " + file.getName() + ", using '" + APPLICATION_OCTET_STREAM_TYPE + "'");
			response.setContentType(APPLICATION_OCTET_STREAM_TYPE);
		} else {
			response.setContentType(mimeType);
		}

		// File.lastModified is 0 for a missing file, which is why the 304 check below also
		// requires the file to exist.
		Date lastModified = new Date(file.lastModified());

		// Get the if-modified-since-header (may be null)
		Date ifModifiedSince = StringUtils.isEmpty(request.getHeader(IF_MODIFIED_SINCE)) ? null : this.parseDate(request.getHeader(IF_MODIFIED_SINCE));

		// Only for caching static resources
		if (ifModifiedSince != null && file.exists() && lastModified.getTime() / 1000 <= ifModifiedSince.getTime() / 1000) {
			// Times are compared in whole seconds because HTTP dates carry no milliseconds: a file
			// modified at 10500 ms against a header of 10000 ms gives 10 <= 10, so 304 is sent
			// with no body.
			response.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);
			return;
		}

		// A date a year in the past makes the response already stale for paths matched by
		// shouldNotBeCached; every other resource expires a year from now.
		if (shouldNotBeCached(path)) {
			response.addHeader(EXPIRES, formatDate(new Date(getExpiresTimeStamp(-1))));
		} else {
			response.addHeader(EXPIRES, formatDate(new Date(getExpiresTimeStamp(1))));
		}
		response.addHeader(LAST_MODIFIED, formatDate(lastModified));

		InputStream in = null;
		OutputStream out = response.getOutputStream();

        try {
            in = getStream(path);
            IOUtils.copy(in, out);
        } catch (DravivoException me) {
            // Only the "not found" DravivoException gives 404; headers and content type are already
            // set at this point.
            response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
            logger.error("404 - file not found for file: " + path);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * True when the path is a listed file or begins with any listed directory prefix; the empty
     * path, which getFile turns into the webroot's index.html, is listed too.
     */
    private boolean shouldNotBeCached(String resourcePath) {
        if (resourceFilesNotToCache.contains(resourcePath)) {
            return true;
        }
        for (String resourceDirToNotCache : resourceDirsNotToCache) {
            if (resourcePath.startsWith(resourceDirToNotCache)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the resource-file that belongs to the specified path
     */
    private File getFile(String path) {
        File webRoot;
        // Paths under mxclientsystem are served from the client-system folder with that prefix
        // removed, so "mxclientsystem/mxui/mxui.js" resolves to "/mxui/mxui.js" under it.
        if (path.startsWith("mxclientsystem")) {
            webRoot = configuration.getMxClientSystemPath();
            path = path.substring("mxclientsystem".length());
        } else {
            webRoot = configuration.getPublicWebrootPath();
        }

        File requestedFile = new File(webRoot, path);
        if (requestedFile.isDirectory()) {
            requestedFile = new File(requestedFile, "index.html");
        }
        try {
            String rootPath = webRoot.getCanonicalPath();
            // Comparing against the root plus a separator keeps a sibling such as "webroot2" from
            // passing as inside "webroot".
            if (!(requestedFile.getCanonicalPath().equals(rootPath) || requestedFile.getCanonicalPath().startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator))) {
                throw new SecurityException("File requested outside of webroot: '" + path +  "' would translate to '" + requestedFile.getCanonicalPath() + "'.");
            }
        } catch (IOException ioe) {
            throw new DravivoRuntimeException("Failed to canonicalize path '" + requestedFile.getAbsolutePath() + "'", ioe);
        }
        return requestedFile;
    }

    /**
     * Gets the input stream associated with the specified resourcepath. Throws an error if the resource was not found
     * or if the specified resourcePath is invalid.
     */
    public InputStream getStream(String resourcePath) throws Exception {
        InputStream in = null;

        if (resourcePath == null) {
            throw new MalformedURLException("Invalid path: " + resourcePath);
        }
        try {
            File file = getFile(resourcePath);
            if (!file.exists()) {
                // processRequest turns this DravivoException into a 404.
                throw new DravivoException("404 not found");
            }
            in = new FileInputStream(file);
        } catch (IOException e) {
            // An IOException, such as failing to open an existing file, is logged and rethrown
            // rather than mapped to 404.
            logger.error(e);
            throw e;
        }

        // returns the stream
        return in;
    }

}
