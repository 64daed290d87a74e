// Stand-in for the host's platform: hands out the host's services.
package com.polarion.platform.core;

public interface IPlatform {

    <T> T lookupService(Class<T> serviceClass);
}
