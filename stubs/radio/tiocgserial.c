/*
 * Stand-in for a serial driver's TIOCGSERIAL answer (LD_PRELOAD library, used by run.sh).
 * jSerialComm asks a port's type with ioctl(TIOCGSERIAL); a pseudo-terminal bound over the serial
 * device does not answer it, so where the real call fails this reports a 16550A UART.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <string.h>
#include <linux/serial.h>
#include <asm/ioctls.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list ap;
    va_start(ap, request);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    if (!real_ioctl)
        real_ioctl = (int (*)(int, unsigned long, ...))dlsym(RTLD_NEXT, "ioctl");
    int rc = real_ioctl(fd, request, arg);
    if (rc != 0 && request == TIOCGSERIAL && arg) {
        struct serial_struct *s = arg;
        memset(s, 0, sizeof *s);
        s->type = PORT_16550A;
        s->baud_base = 115200;
        return 0;
    }
    return rc;
}
