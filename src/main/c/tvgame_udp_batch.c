/*
 * tvgame_udp_batch: the native side of com.ixvetia.receiver.NativeUdpBatchReceiver.
 *
 * One IPv4 UDP socket per handle, drained with one recvmmsg per receive. A receive polls the
 * socket together with an eventfd, so that a close from another thread wakes it at once instead of
 * leaving it blocked until its timeout. SO_RXQ_OVFL, where the kernel has it, attaches the socket's
 * 32-bit drop counter to each datagram; it is extended to the 64-bit total the Java side expects.
 *
 * Handles are a table slot in the low 8 bits and a generation above them, so a handle that was
 * closed (or never issued) is rejected with -2 instead of reaching a reused slot. The debug natives
 * are not defined: JNI binds by name on first call, and every Java path to them throws first.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define SURFACE_VERSION 4
#define SLOT_SIZE 2048
#define DESCRIPTOR_SIZE 16
#define CARRIER_SIZE 16
#define MAX_BATCH 64
#define TABLE_SIZE 256
#define SLOT_BITS 8
#define MAX_GENERATION ((1LL << 55) - 1)

#define STATUS_TIMEOUT 0
#define ERROR_CLOSED (-1)
#define ERROR_INVALID_HANDLE (-2)
#define ERROR_INVALID_ARGUMENT (-3)
#define ERROR_INVALID_BUFFER (-4)
#define ERROR_CONCURRENT_RECEIVE (-5)
#define ERROR_POLL (-6)
#define ERROR_RECEIVE (-7)

#define FLAG_TRUNCATED 1

typedef struct {
    long long generation; /* 0 = free; the live handle's generation otherwise */
    int fd;
    int wake_fd;
    int closing;
    int receiving;
    int drop_supported;
    uint32_t drop_low32;  /* the last 32-bit counter the kernel reported */
    long long drop_total; /* that counter extended to 64 bits */
} Endpoint;

static Endpoint table[TABLE_SIZE];
static long long next_generation = 1;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
/* Signalled when a receive leaves a closing endpoint and when a close has finished. */
static pthread_cond_t table_changed = PTHREAD_COND_INITIALIZER;

/* Caller holds table_lock. NULL for a handle that is not live. */
static Endpoint *lookup_locked(jlong handle) {
    if (handle <= 0) {
        return NULL;
    }
    Endpoint *endpoint = &table[handle & (TABLE_SIZE - 1)];
    if (endpoint->generation == 0 || endpoint->generation != (handle >> SLOT_BITS)) {
        return NULL;
    }
    return endpoint;
}

static long long monotonic_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (long long) now.tv_sec * 1000LL + now.tv_nsec / 1000000L;
}

JNIEXPORT jint JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeSurfaceVersion(JNIEnv *env, jclass cls) {
    return SURFACE_VERSION;
}

JNIEXPORT jlong JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeOpen(
        JNIEnv *env, jclass cls, jint port, jint receive_buffer_bytes) {
    if (port < 0 || port > 65535 || receive_buffer_bytes <= 0) {
        return ERROR_INVALID_ARGUMENT;
    }
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        return ERROR_RECEIVE;
    }
    int wake_fd = eventfd(0, EFD_CLOEXEC | EFD_NONBLOCK);
    if (wake_fd < 0) {
        close(fd);
        return ERROR_POLL;
    }
    /* The kernel may cap the size; nativeEffectiveReceiveBufferBytes reads back what it set. */
    setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &receive_buffer_bytes, sizeof receive_buffer_bytes);
    int drop_supported = 0;
#ifdef SO_RXQ_OVFL
    int on = 1;
    drop_supported = setsockopt(fd, SOL_SOCKET, SO_RXQ_OVFL, &on, sizeof on) == 0;
#endif
    struct sockaddr_in address;
    memset(&address, 0, sizeof address);
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    address.sin_port = htons((uint16_t) port);
    if (bind(fd, (struct sockaddr *) &address, sizeof address) != 0) {
        close(wake_fd);
        close(fd);
        return ERROR_RECEIVE;
    }
    jlong handle = ERROR_INVALID_ARGUMENT;
    pthread_mutex_lock(&table_lock);
    for (int slot = 0; slot < TABLE_SIZE; slot++) {
        if (table[slot].generation == 0) {
            Endpoint *endpoint = &table[slot];
            memset(endpoint, 0, sizeof *endpoint);
            endpoint->generation = next_generation;
            next_generation = next_generation == MAX_GENERATION ? 1 : next_generation + 1;
            endpoint->fd = fd;
            endpoint->wake_fd = wake_fd;
            endpoint->drop_supported = drop_supported;
            handle = (jlong) ((endpoint->generation << SLOT_BITS) | slot);
            break;
        }
    }
    pthread_mutex_unlock(&table_lock);
    if (handle < 0) {
        close(wake_fd);
        close(fd);
    }
    return handle;
}

/*
 * Wakes a receive blocked on the handle, waits for it to leave, then closes the socket: once this
 * returns the port is free. A handle that is already closed is left alone, so a retry is harmless.
 */
JNIEXPORT void JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    if (endpoint == NULL) {
        pthread_mutex_unlock(&table_lock);
        return;
    }
    long long generation = endpoint->generation;
    if (endpoint->closing) {
        /* Another close of the same handle is under way: return once it has finished. */
        while (endpoint->generation == generation) {
            pthread_cond_wait(&table_changed, &table_lock);
        }
        pthread_mutex_unlock(&table_lock);
        return;
    }
    endpoint->closing = 1;
    uint64_t one = 1;
    ssize_t ignored = write(endpoint->wake_fd, &one, sizeof one);
    (void) ignored;
    while (endpoint->receiving) {
        pthread_cond_wait(&table_changed, &table_lock);
    }
    close(endpoint->fd);
    close(endpoint->wake_fd);
    endpoint->generation = 0;
    pthread_cond_broadcast(&table_changed);
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jint JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeLocalPort(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    jint result = ERROR_INVALID_HANDLE;
    if (endpoint != NULL) {
        struct sockaddr_in address;
        socklen_t length = sizeof address;
        result = getsockname(endpoint->fd, (struct sockaddr *) &address, &length) == 0
            ? ntohs(address.sin_port) : ERROR_RECEIVE;
    }
    pthread_mutex_unlock(&table_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeEffectiveReceiveBufferBytes(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    jint result = ERROR_INVALID_HANDLE;
    if (endpoint != NULL) {
        int bytes = 0;
        socklen_t length = sizeof bytes;
        result = getsockopt(endpoint->fd, SOL_SOCKET, SO_RCVBUF, &bytes, &length) == 0
            ? bytes : ERROR_RECEIVE;
    }
    pthread_mutex_unlock(&table_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeKernelSocketDropSupported(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    jint result = endpoint != NULL ? endpoint->drop_supported : ERROR_INVALID_HANDLE;
    pthread_mutex_unlock(&table_lock);
    return result;
}

JNIEXPORT jlong JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeKernelSocketDropTotal(
        JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    jlong result = endpoint != NULL ? endpoint->drop_total : ERROR_INVALID_HANDLE;
    pthread_mutex_unlock(&table_lock);
    return result;
}

/*
 * Waits up to timeoutMs (0 = just look) for the socket or the wake eventfd, then takes up to
 * min(payload / 2048, descriptors / 16, 64) datagrams with one recvmmsg. Returns their count, 0 on
 * timeout or a status below 0. Every return of 0 or more fills the 16-byte drop carrier.
 */
JNIEXPORT jint JNICALL
Java_com_ixvetia_receiver_NativeUdpBatchReceiver_nativeReceiveBatch(
        JNIEnv *env, jclass cls, jlong handle, jobject payload, jobject descriptors,
        jobject drop_carrier, jint timeout_ms) {
    if (timeout_ms < 0) {
        return ERROR_INVALID_ARGUMENT;
    }
    if (payload == NULL || descriptors == NULL || drop_carrier == NULL) {
        return ERROR_INVALID_BUFFER;
    }
    unsigned char *payload_bytes = (*env)->GetDirectBufferAddress(env, payload);
    unsigned char *descriptor_bytes = (*env)->GetDirectBufferAddress(env, descriptors);
    unsigned char *carrier_bytes = (*env)->GetDirectBufferAddress(env, drop_carrier);
    jlong payload_capacity = (*env)->GetDirectBufferCapacity(env, payload);
    jlong descriptor_capacity = (*env)->GetDirectBufferCapacity(env, descriptors);
    if (payload_bytes == NULL || descriptor_bytes == NULL || carrier_bytes == NULL
            || payload_capacity < SLOT_SIZE || descriptor_capacity < DESCRIPTOR_SIZE
            || (*env)->GetDirectBufferCapacity(env, drop_carrier) < CARRIER_SIZE) {
        return ERROR_INVALID_BUFFER;
    }
    int capacity = MAX_BATCH;
    if (payload_capacity / SLOT_SIZE < capacity) {
        capacity = (int) (payload_capacity / SLOT_SIZE);
    }
    if (descriptor_capacity / DESCRIPTOR_SIZE < capacity) {
        capacity = (int) (descriptor_capacity / DESCRIPTOR_SIZE);
    }

    pthread_mutex_lock(&table_lock);
    Endpoint *endpoint = lookup_locked(handle);
    int fd = -1;
    int wake_fd = -1;
    jint status = STATUS_TIMEOUT;
    if (endpoint == NULL) {
        status = ERROR_INVALID_HANDLE;
    } else if (endpoint->closing) {
        status = ERROR_CLOSED;
    } else if (endpoint->receiving) {
        status = ERROR_CONCURRENT_RECEIVE;
    } else {
        /* The close waits for this flag to clear, so both descriptors stay open until then. */
        endpoint->receiving = 1;
        fd = endpoint->fd;
        wake_fd = endpoint->wake_fd;
    }
    pthread_mutex_unlock(&table_lock);
    if (status != STATUS_TIMEOUT) {
        return status;
    }

    struct mmsghdr messages[MAX_BATCH];
    struct iovec vectors[MAX_BATCH];
    struct sockaddr_in sources[MAX_BATCH];
    /* Room for the drop counter; anything else the kernel adds only sets MSG_CTRUNC. */
    union {
        struct cmsghdr align;
        unsigned char bytes[CMSG_SPACE(sizeof(uint32_t))];
    } controls[MAX_BATCH];
    long long deadline = monotonic_ms() + timeout_ms;
    int received = 0;
    while (status == STATUS_TIMEOUT) {
        long long remaining = deadline - monotonic_ms();
        struct pollfd fds[2] = {{fd, POLLIN, 0}, {wake_fd, POLLIN, 0}};
        int ready = poll(fds, 2, remaining > 0 ? (int) remaining : 0);
        if (ready < 0) {
            if (errno != EINTR) {
                status = ERROR_POLL;
            }
            continue;
        }
        if (fds[1].revents != 0) {
            status = ERROR_CLOSED;
            break;
        }
        if (ready == 0) {
            break;
        }
        if ((fds[0].revents & (POLLERR | POLLNVAL)) != 0 && (fds[0].revents & POLLIN) == 0) {
            status = ERROR_POLL;
            break;
        }
        memset(messages, 0, sizeof(struct mmsghdr) * capacity);
        for (int index = 0; index < capacity; index++) {
            vectors[index].iov_base = payload_bytes + (size_t) index * SLOT_SIZE;
            vectors[index].iov_len = SLOT_SIZE;
            messages[index].msg_hdr.msg_name = &sources[index];
            messages[index].msg_hdr.msg_namelen = sizeof sources[index];
            messages[index].msg_hdr.msg_iov = &vectors[index];
            messages[index].msg_hdr.msg_iovlen = 1;
            messages[index].msg_hdr.msg_control = controls[index].bytes;
            messages[index].msg_hdr.msg_controllen = sizeof controls[index].bytes;
        }
        received = recvmmsg(fd, messages, (unsigned int) capacity, MSG_DONTWAIT, NULL);
        if (received > 0) {
            break;
        }
        received = 0;
        /* EAGAIN (the datagram went away) and EINTR wait again for what is left of the timeout. */
        if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
            status = ERROR_RECEIVE;
        } else if (remaining <= 0) {
            break;
        }
    }

    pthread_mutex_lock(&table_lock);
    for (int index = 0; index < received; index++) {
        struct msghdr *header = &messages[index].msg_hdr;
        int32_t descriptor[4];
        unsigned int length = messages[index].msg_len;
        descriptor[0] = (int32_t) (length > SLOT_SIZE ? SLOT_SIZE : length);
        /* a.b.c.d as a << 24 | b << 16 | c << 8 | d, as the Java side formats it. */
        descriptor[1] = (int32_t) ntohl(sources[index].sin_addr.s_addr);
        descriptor[2] = ntohs(sources[index].sin_port);
        descriptor[3] = (header->msg_flags & MSG_TRUNC) != 0 ? FLAG_TRUNCATED : 0;
        memcpy(descriptor_bytes + (size_t) index * DESCRIPTOR_SIZE, descriptor, sizeof descriptor);
#ifdef SO_RXQ_OVFL
        for (struct cmsghdr *control = CMSG_FIRSTHDR(header); control != NULL;
                control = CMSG_NXTHDR(header, control)) {
            if (control->cmsg_level == SOL_SOCKET && control->cmsg_type == SO_RXQ_OVFL
                    && control->cmsg_len >= CMSG_LEN(sizeof(uint32_t))) {
                uint32_t counter;
                memcpy(&counter, CMSG_DATA(control), sizeof counter);
                /* The kernel's counter only grows, so the wrapped difference is the increase. */
                endpoint->drop_total += (uint32_t) (counter - endpoint->drop_low32);
                endpoint->drop_low32 = counter;
            }
        }
#endif
    }
    if (status == STATUS_TIMEOUT && endpoint->closing) {
        status = ERROR_CLOSED;
    }
    if (status == STATUS_TIMEOUT) {
        status = received;
        int32_t supported = endpoint->drop_supported;
        int32_t padding = 0;
        int64_t total = endpoint->drop_total;
        memcpy(carrier_bytes, &supported, sizeof supported);
        memcpy(carrier_bytes + 4, &padding, sizeof padding);
        memcpy(carrier_bytes + 8, &total, sizeof total);
    }
    endpoint->receiving = 0;
    pthread_cond_broadcast(&table_changed);
    pthread_mutex_unlock(&table_lock);
    return status;
}
