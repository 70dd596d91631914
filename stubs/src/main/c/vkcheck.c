/*
 * Stand-in for the native Vulkan reader libvkcheck: this machine is taken to have no Vulkan
 * device, so read gives one short printable line saying so.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_to_zalretra_launcher_game_VulkanCheck_read(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "no Vulkan device");
}
