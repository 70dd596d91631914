/*
 * Tauri invoke arguments for storing a picture: the file's path and the name it is stored under.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class GalleryArgs {
    var path: String = ""
    var name: String = "picture.png"
}
