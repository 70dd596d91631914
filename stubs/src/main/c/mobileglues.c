/*
 * Stand-in for the GL-translation library libmobileglues: nothing is translated, it hands every
 * call on to this machine's libGL (Mesa). It is linked against libGL, so a lookup in it also finds
 * libGL's symbols, and its glXGetProcAddress(ARB) forward to libGL.so.1's.
 */
#include <dlfcn.h>
#include <stddef.h>

typedef void (*gl_fn)(void);
typedef gl_fn (*get_proc_fn)(const unsigned char *);

static gl_fn forward(const char *which, const unsigned char *name)
{
    void *gl = dlopen("libGL.so.1", RTLD_LAZY | RTLD_LOCAL);
    get_proc_fn real = gl ? (get_proc_fn)dlsym(gl, which) : NULL;
    return real ? real(name) : NULL;
}

gl_fn glXGetProcAddress(const unsigned char *name)
{
    return forward("glXGetProcAddress", name);
}

gl_fn glXGetProcAddressARB(const unsigned char *name)
{
    return forward("glXGetProcAddressARB", name);
}
