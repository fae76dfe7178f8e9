package vc.bjn.helios.jaxrs.feature;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Priority;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JAX-RS feature that re-writes versioned API calls to the closest lower defined version if
 * there's no definition for the requested version.
 * <p>
 * That is, if a resource defines /api/v3/foo/bar and /api/v1/foo/baz and is asked for
 * /api/v2/foo/baz then the resulting call will be for /api/v1/foo/baz.
 * <p>
 * The decision as to which API to call is made solely based on what Paths are defined in Resource
 * classes. In particular, handling for URI parameters ({}) and implicit wildcards, or any other
 * more complex URI patterns is out of scope.
 * <p>
 * Resource paths are collected in
 * {@link CascadingApiVersionFeature#configure(ResourceInfo, FeatureContext)}; the fallback
 * mappings for all known unversioned API paths are filled in on the first call to
 * {@link #getRealPath(String)}.
 *
 */
public class CascadingApiVersionFeature implements DynamicFeature
{
    private String applicationPath;
    /**
     * configure runs for each resource method, so the same class path arrives many times. This set
     * makes repeat calls return early.
     */
    private final Set<String> knownApiPaths = new HashSet<>();
    private final Map<String, Map<Integer, String>> basePathToVersionToRealPathMap = new HashMap<>();
    private int maxVersion = 0;
    private final AtomicBoolean mappingsPopulated = new AtomicBoolean(false);

    /**
     * Greedy, so the digits come from the last "v<digits>/" in the path, and it needs a "/" after
     * the digits, so a path ending in "/v2" does not match.
     */
    private static final String VERSION_REGEX = ".*v(\\d+)/.*";
    private static final Pattern VERSION_PATTERN = Pattern.compile( VERSION_REGEX );

    private static final Logger LOGGER = LoggerFactory.getLogger( CascadingApiVersionFeature.class );

    public CascadingApiVersionFeature( Configurable<? extends Application> resourceConfig )
    {
        ApplicationPath applicationPathAnnotation = resourceConfig.getClass().getAnnotation(
                ApplicationPath.class );
        applicationPath = applicationPathAnnotation != null ? applicationPathAnnotation.value() : "";
        // Leading slashes are stripped because the filter passes this value to replacePath and
        // then appends the real path.
        applicationPath = applicationPath.replaceAll( "^/+", "" );
        LOGGER.debug( "Application Path is {}", applicationPath );
        // The filter shares this instance, so at request time it reads the maps that configure
        // filled at startup.
        resourceConfig.register( new CascadingApiVersionFilter( this ) );
    }

    @Override
    public void configure( ResourceInfo resourceInfo, FeatureContext context )
    {
        Class<?> resourceClass = resourceInfo.getResourceClass();
        Path basePathAnnotation = resourceClass.getAnnotation( Path.class );
        if( basePathAnnotation == null ) {
            LOGGER.trace( "Couldn't find a @Path for class {}", resourceClass.getSimpleName() );
            return;
        }
        String apiBasePath = basePathAnnotation.value();

        if( !apiBasePath.startsWith( "/" ) ) {
            apiBasePath = "/" + apiBasePath;
        }

        // Populate the set of paths we know about so that populateMapFully can operate on all known
        // paths.
        if( knownApiPaths.contains( apiBasePath ) ) {
            // Already knew about this Path, don't bother doing anything further
            return;
        }
        LOGGER.info( "Found an API resource at {}", apiBasePath );
        knownApiPaths.add( apiBasePath );

        // Potentially "record" a different version - and keep track of the highest one we've seen.
        Matcher matcher = VERSION_PATTERN.matcher( apiBasePath );

        // Unversioned resources are stored as version 0, so they become the fallback for every
        // version up to maxVersion.
        int apiVersion = 0;
        String unversionedPath = apiBasePath;
        if( matcher.matches() ) {
            apiVersion = Integer.parseInt( matcher.group( 1 ) );
            // Drop the leading path segment, keeping the / that follows it
            unversionedPath = apiBasePath.substring( apiBasePath.indexOf( "/", 1 ) );

            if( apiVersion > maxVersion ) {
                maxVersion = apiVersion;
                LOGGER.trace( "New max version {}", maxVersion );
            }
        }
        // Add the explicit version of this API to the map
        Map<Integer, String> versionToPathMap = basePathToVersionToRealPathMap.get( unversionedPath );
        if( versionToPathMap == null ) {
            versionToPathMap = new HashMap<>();
            basePathToVersionToRealPathMap.put( unversionedPath, versionToPathMap );
        }
        versionToPathMap.put( apiVersion, apiBasePath );
    }

    /**
     * Fill {@link #basePathToVersionToRealPathMap} so that every path maps each version from its
     * earliest defined one up to {@link #maxVersion} to the closest defined version at or below it.
     *
     */
    private synchronized void populateMapFully()
    {
        // Checked again under the lock so that threads queued behind the first one skip the
        // rebuild. Paths added by configure after this has run never get fallback entries.
        if( !mappingsPopulated.get() ) {
            Set<Entry<String, Map<Integer, String>>> entries = basePathToVersionToRealPathMap
                    .entrySet();
            for( Entry<String, Map<Integer, String>> entry : entries ) {
                String path = entry.getKey();
                Map<Integer, String> versionMap = entry.getValue();

                int lastVersionDefined = -1;
                String lastVersionPath = null;
                // Example: v1 and v3 defined, maxVersion 4, gives 2 -> v1 path and 4 -> v3 path.
                // Versions below the earliest defined one stay unmapped.
                for( int version = 0; version <= maxVersion; version++ ) {
                    String versionPath = versionMap.get( version );
                    if( versionPath != null ) {
                        lastVersionPath = versionPath;
                        lastVersionDefined = version;
                    }
                    else if( lastVersionDefined >= 0 && lastVersionPath != null ) {
                        versionMap.put( version, lastVersionPath );
                        LOGGER.trace( "{} version {} -> {}", path, version, lastVersionPath );
                    }
                    // Else - no version logically "preceding" the requested one, and one wasn't
                    // explicitly requested
                }
            }
            mappingsPopulated.set( true );
        }
    }

    public String getRealPath( String versionedPath )
    {
        if( !mappingsPopulated.get() ) {
            LOGGER.debug( "Fully populating version mappings on first usage." );
            populateMapFully();
        }

        Matcher matcher = VERSION_PATTERN.matcher( versionedPath );
        if( !matcher.matches() ) {
            // Not a versioned path
            return versionedPath;
        }

        // Drop the leading path segment, keeping the / that follows it
        String apiPathWithoutVersion = versionedPath.substring( versionedPath.indexOf( "/", 1 ) );
        int apiVersionRequested = Integer.parseInt( matcher.group( 1 ) );
        // Versions above any defined one fall back to the highest known version.
        if( apiVersionRequested > maxVersion ) {
            // Drop it back to the max versioned call we have - this is so invalid versions (greater
            // than "maxVersion") can be sent
            apiVersionRequested = maxVersion;
        }

        String reVersionedPath = null;
        String trailingPath = "";
        int lastSlash = 0;
        // This outer loop is really naive iteration through the path to find the *longest matching*
        // path + the version requested + the excess path
        for( String lookupPath = apiPathWithoutVersion; !lookupPath.isEmpty(); lookupPath = lookupPath
                .substring( 0, lastSlash ) ) {
            LOGGER.trace( "Looking up {} [{}]", lookupPath, trailingPath );

            Map<Integer, String> pathVersionMap = basePathToVersionToRealPathMap.get( lookupPath );
            if( pathVersionMap != null ) {
                String realBasePath = pathVersionMap.get( apiVersionRequested );
                if( realBasePath != null ) {
                    reVersionedPath = realBasePath + trailingPath;
                }
                // The longest known base path decides. If that path has no entry for the requested
                // version, shorter prefixes are not tried and the original path is returned.
                break;
            }

            lastSlash = lookupPath.lastIndexOf( "/" );
            if( lastSlash == -1 ) {
                break;
            }
            trailingPath = lookupPath.substring( lastSlash ) + trailingPath;
        }

        if( reVersionedPath != null ) {
            return reVersionedPath;
        }

        LOGGER.debug( "Giving up and returning {}", versionedPath );
        return versionedPath;
    }

    public String getApplicationPath()
    {
        return applicationPath;
    }

    public int getMaxVersion()
    {
        return maxVersion;
    }

    /**
     * The JAX-RS Filter (which runs before the "standard" resource Filters) that does the re-writing
     * of versionedPath.
     *
     */
    @PreMatching
    @Priority( 3060 )
    public static class CascadingApiVersionFilter implements ContainerRequestFilter
    {
        private final CascadingApiVersionFeature cascadingApiVersionFeature;

        public CascadingApiVersionFilter( CascadingApiVersionFeature cascadingApiVersionFeature )
        {
            this.cascadingApiVersionFeature = cascadingApiVersionFeature;
        }

        @Override
        public void filter( ContainerRequestContext requestContext ) throws IOException
        {
            LOGGER.trace( "Filtering for {}", requestContext.getUriInfo().getRequestUri() );
            String realPath = cascadingApiVersionFeature.getRealPath( requestContext.getUriInfo()
                    .getPath() );

            // An unchanged path means no rewrite was found, so the request URI is left as is.
            if( realPath.equals( requestContext.getUriInfo().getPath() ) ) {
                // No-op
                return;
            }

            // realPath is relative to the application path, so the whole path is rebuilt from it.
            // Only the path is replaced, so the rest of the request URI stays as it was.
            URI newUri = requestContext.getUriInfo().getRequestUriBuilder()
                    .replacePath( cascadingApiVersionFeature.getApplicationPath() ).path( realPath )
                    .build();
            LOGGER.trace( "New URI is {}", newUri );
            requestContext.setRequestUri( newUri );
        }
    }

}
