/*
 * Serves static files for the web client from two roots on disk: paths starting with
 * mxclientsystem map into the client system directory, and all others into the public webroot. A
 * request resolves the path inside its root, opens the file and sets the MIME type. It answers 304
 * when If-Modified-Since is not older than the file; otherwise it sets Expires and Last-Modified
 * and copies the bytes. A missing file becomes a 404, and a path that escapes its root raises
 * SecurityException.
 */
package com.dravivo.externalinterface.connector;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ResourceRequestHandler extends RequestHandler {

    private final Configuration configuration;

    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String LAST_MODIFIED = "Last-Modified";
    /**
     * Cacheable paths are .css or .js files anywhere, or anything under forms/, img/ or pages/.
     */
    private static final Pattern CACHEABLE_RESOURCE_PATTERN = Pattern.compile("^/(.*\\.(css|js)|forms/.*|img/.*|pages/.*)$");
    /**
     * A query string made only of digits, such as 1234, marks a cache-busted URL; v=1 or an empty
     * query does not match.
     */
    private static final Pattern CACHEBUST_PATTERN = Pattern.compile("^[0-9]+$");

    public ResourceRequestHandler(LocalComponent component, Configuration configuration) {
        super(component);

        this.configuration = configuration;
    }

    @Override
    protected void processRequest(IMxRuntimeRequest request,
            IMxRuntimeResponse response, String pathRemainder) throws Exception {

        InputStream inputStream = null;
        // The output stream is fetched up front and closed in the finally block, including on 304
        // and 404 responses.
        OutputStream outputStream = response.getOutputStream();

        try {
            // getFile runs first, so a path outside the root throws SecurityException before any
            // stream opens. That is not a DravivoException, so it bypasses the 404 handling below.
            File file = getFile(pathRemainder);
            inputStream = getStream(pathRemainder);
            String contentType = getContentType(request, file.getName());
            response.setContentType(contentType);

            if (!isModified(request, file.lastModified())) {
                response.setStatus(IMxRuntimeResponse.NOT_MODIFIED);
                return;
            }

            boolean shouldBeCached = shouldBeCached(request);
            // shouldBeCached selects the argument: 1 for cacheable resource paths with a
            // digits-only query string, -1 otherwise.
            long expiryTime = getExpiresTimeStamp(shouldBeCached ? 1 : -1);
            response.addHeader("Expires", timestampToDateString(expiryTime));

            response.addHeader(LAST_MODIFIED, timestampToDateString(file.lastModified()));

            IOUtils.copy(inputStream, outputStream);
        } catch (DravivoException e) {
            // Reached when getStream finds no file at the resolved path.
            response.setStatus(IMxRuntimeResponse.NOT_FOUND);
            logger.error("404 - file not found for file: " + pathRemainder);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    private String timestampToDateString(long timestamp) {
        return formatDate(new Date(timestamp));
    }

    private String getContentType(IMxRuntimeRequest request, String lastPart) {
        String contentType = request.getContext().getMimeType(lastPart);
        if (contentType == null) {
            contentType = "application/octet-stream";
            logger.debug("Could not get MIME type of " + lastPart + ", using '" + contentType + "'");
        }
        return contentType;
    }

    /**
     * Both times are truncated to whole seconds because HTTP dates carry no milliseconds. Example:
     * a file modified at 1999 ms against a header of 1000 ms gives 1 > 1, so the file counts as
     * unmodified.
     */
    private boolean isModified(IMxRuntimeRequest request, long lastModifed) throws ParseException {
        String ifModifiedSince = request.getHeader(IF_MODIFIED_SINCE);
        if (StringUtils.isEmpty(ifModifiedSince)) {
            return true;
        }
        Date ifModifiedSinceDate = parseDate(ifModifiedSince);
        return ((lastModifed / 1000) > (ifModifiedSinceDate.getTime() / 1000));
    }

    private boolean shouldBeCached(IMxRuntimeRequest request) {
        if (CACHEABLE_RESOURCE_PATTERN.matcher(request.getResourcePath()).matches()) {
            String queryString = request.getHttpServletRequest().getQueryString();
            if (queryString != null && CACHEBUST_PATTERN.matcher(queryString).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Strips the mxclientsystem prefix, so mxclientsystem/app.js resolves to /app.js under the
     * client system root. A directory resolves to its index.html, and the canonical path must
     * equal the root or lie inside it.
     */
    private File getFile(String pathRemainder) {
        File root = null;
        String newPathRemainder = pathRemainder;
        if (pathRemainder.startsWith("mxclientsystem")) {
            root = this.configuration.getMxClientSystemPath();
            newPathRemainder = pathRemainder.substring("mxclientsystem".length());
        } else {
            root = this.configuration.getPublicWebrootPath();
        }

        File file = new File(root, newPathRemainder);

        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }

        try {
            String canonicalFilePath = file.getCanonicalPath();
            String canonicalRootPath = root.getCanonicalPath();
            // Compare against the root including a trailing separator so sibling directories sharing the prefix are rejected
            String rootPrefix = canonicalRootPath.endsWith(File.separator) ? canonicalRootPath
                    : canonicalRootPath + File.separator;
            if (!canonicalFilePath.equals(canonicalRootPath) && !canonicalFilePath.startsWith(rootPrefix)) {
                throw new SecurityException("File requested outside of webroot: '" + newPathRemainder
                        + "' would translate to '" + canonicalFilePath + "'.");
            }
            return file;
        } catch (IOException e) {
            throw new DravivoRuntimeException("Failed to canonicalize path '" + file.getAbsolutePath() + "'", e);
        }
    }

    public InputStream getStream(String pathRemainder) throws Exception {

        FileInputStream fis = null;

        // A null path is rejected before resolving; any IOException opening the file is logged and
        // rethrown unchanged.
        if (pathRemainder == null) {
            throw new MalformedURLException("Invalid path: " + pathRemainder);
        }

        try {
            File file = getFile(pathRemainder);
            if (!file.exists()) {
                // Missing file raises DravivoException, which processRequest turns into a 404.
                throw new DravivoException("404 not found");
            }
            fis = new FileInputStream(file);

        } catch (IOException e) {
            logger.error(e);
            throw e;
        }
        return fis;
    }
}
