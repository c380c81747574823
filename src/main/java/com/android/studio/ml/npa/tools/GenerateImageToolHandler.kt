/*
 * Generates a picture from the model's description and adds it to the app as a drawable. The
 * handler finds the first module with a src/main/res folder and posts the prompt and size to the
 * image service. It then writes the returned bytes as a PNG and answers with the resource
 * reference to use in code.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * imageName becomes the file name, so it has to be a valid Android resource name, such as
 * ic_banner.
 */
@Serializable
data class GenerateImageArgs(
  @ToolArgument("The drawable resource name of the image, e.g. ic_banner.") val imageName: String,
  @ToolArgument("A detailed description of the image.") val prompt: String,
  @ToolArgument("The width of the image in pixels.") val width: Int,
  @ToolArgument("The height of the image in pixels.") val height: Int,
)

/** Asks the image model for the image and saves it as a PNG drawable of the app module. */
class GenerateImageToolHandler(private val context: ToolContext, private val args: GenerateImageArgs) : ToolHandler {
  override suspend fun handle(): Response {
    // Modules are tried in the map's order, and the first whose linked project path has a
    // src/main/res directory wins; without one, nothing is sent.
    val resDir = context.project.buildModulesMap().values.mapNotNull { it.rootModule.linkedProjectPath }
      .map { File(it, "src/main/res") }.firstOrNull { it.isDirectory }
      ?: return Response(error = "No app module with a res folder found.")
    // For example {"prompt":"a red bicycle","width":512,"height":256}.
    val body = buildJsonObject {
      put("prompt", JsonPrimitive(args.prompt))
      put("width", JsonPrimitive(args.width))
      put("height", JsonPrimitive(args.height))
    }.toString()
    val request = HttpRequest.newBuilder(URI.create("${imageModelUrl()}/v1/images:generate"))
      .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
    // send blocks, so the request and the file write run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      try {
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray())
        // A non-200 body is decoded as text for the error, and nothing is written.
        if (response.statusCode() != 200) return@withContext Response(error = "Image generation failed: ${response.body().decodeToString()}")
        // mkdirs creates res/drawable when it is missing; an existing file of the same name is
        // overwritten.
        File(resDir, "drawable").apply { mkdirs() }.resolve("${args.imageName}.png").writeBytes(response.body())
        // The status is the reference to use in code, e.g. R.drawable.ic_banner.
        Response(status = "R.drawable.${args.imageName}")
      } catch (e: IOException) {
        Response(error = "Image generation failed: $e")
      }
    }
  }

  /**
   * The property is read on every call, so it can change between images.
   */
  companion object {
    /** The image model's base URL: the system property `studiobot.image.url`. */
    fun imageModelUrl(): String = System.getProperty("studiobot.image.url", "https://imagegen.example.com")
  }
}
