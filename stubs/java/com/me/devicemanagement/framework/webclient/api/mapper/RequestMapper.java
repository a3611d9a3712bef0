// Stand-in for the host server's API request mapping; a request entry carrying the view configuration (the view name) an API view call is for.
package com.me.devicemanagement.framework.webclient.api.mapper;

/** Glue: the constructors of Request and ViewConfiguration (the example host's API view runner). */
public class RequestMapper {

    public static class Entity {

        public static class Request {
            private final ViewConfiguration viewConfiguration;

            public Request(ViewConfiguration viewConfiguration) {
                this.viewConfiguration = viewConfiguration;
            }

            /** Null when the request is not for a view. */
            public ViewConfiguration getViewConfiguration() {
                return viewConfiguration;
            }

            public static class ViewConfiguration {
                private final String cvName;

                public ViewConfiguration(String cvName) {
                    this.cvName = cvName;
                }

                /** The view name, e.g. "OverrideAuditTemplate". */
                public String getCvName() {
                    return cvName;
                }
            }
        }
    }
}
