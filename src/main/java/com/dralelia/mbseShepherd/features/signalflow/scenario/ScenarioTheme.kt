/*
 * Visual palette for scenario runs, made of fixed status colors, colors derived from the host
 * Swing look-and-feel, and painting helpers for status icons. The derived colors are recomputed
 * from UIManager on every read, so a theme change shows up at the next paint. The phase helpers
 * wrap the status helpers so that a passed setup phase is shown neutrally. The icons paint on a
 * copy of the Graphics with antialiasing turned on, through paintStatus, and dispose of that copy
 * afterwards.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.Icon
import javax.swing.UIManager

/**
 * Charte visuelle : statuts, icônes, accent.
 * Les icônes passent par [Graphics2D] avec rendu antialiasé, et les teintes
 * suivent le fond de l'hôte, sombre comme clair.
 */
object ScenarioTheme {

    /** Vert de réussite. */
    val pass = Color(46, 158, 91)

    /** Rouge d'échec. */
    val fail = Color(214, 69, 69)

    /** Bleu d'exécution en cours. */
    val running = Color(59, 130, 246)

    /** Gris d'attente. */
    val pending = Color(156, 163, 175)

    /** Violet d'accent. */
    val accent = Color(99, 102, 241)

    /** Le fond du panneau hôte. */
    val background: Color get() = UIManager.getColor("Panel.background") ?: Color(245, 246, 248)

    /** La couleur de texte du look'n'feel courant. */
    val foreground: Color get() = UIManager.getColor("Label.foreground") ?: Color(31, 41, 55)

    /** Vrai quand l'hôte est en thème sombre. */
    val dark: Boolean get() = background.luminance() < 0.45

    /** Le fond des cartes. */
    val card: Color get() = if (dark) blend(Color.WHITE, background, 0.06) else Color.WHITE

    /** Le texte secondaire, mélange neutre de [foreground] et [card]. */
    val muted: Color get() = blend(foreground, card, 0.55)

    /** Le trait des cartes, léger mélange de [foreground] sur [card]. */
    val line: Color get() = blend(foreground, card, 0.14)

    /** La couleur nette d'un statut. */
    fun color(status: RunStatus): Color = when (status) {
        RunStatus.PASS -> pass
        RunStatus.FAIL -> fail
        RunStatus.RUNNING -> running
        // Pending and skipped share the grey color, and label gives both the same word, so they
        // look the same on screen.
        RunStatus.PENDING,
        RunStatus.SKIPPED,
        -> pending
    }

    /** Le mot-clé uppercase d'un statut, en français. Non-joué reste neutre. */
    fun label(status: RunStatus): String = when (status) {
        RunStatus.PASS -> "RÉUSSI"
        RunStatus.FAIL -> "ÉCHEC"
        RunStatus.RUNNING -> "EN COURS"
        RunStatus.PENDING -> "NON JOUÉ"
        RunStatus.SKIPPED -> "NON JOUÉ"
    }

    /** Couleur d'une phase, en tenant compte de sa nature. */
    fun color(phase: PhaseRun): Color =
        if (phase.definition.setup && phase.status == RunStatus.PASS) {
            // Un préalable réussi reste neutre.
            pending
        } else {
            // A setup phase that fails or is running keeps its normal status color; only a passed
            // setup phase turns neutral.
            color(phase.status)
        }

    /** Libellé d'une phase, en tenant compte de sa nature de préalable. */
    fun label(phase: PhaseRun): String {
        if (!phase.definition.setup) return label(phase.status)
        // Setup phases get their own wording for PASS and FAIL; any other status gets the plain
        // label with a prefix, so RUNNING gives "PRÉALABLE · EN COURS".
        return when (phase.status) {
            RunStatus.PASS -> "PRÉALABLE ATTEINT"
            RunStatus.FAIL -> "PRÉALABLE NON ATTEINT"
            else -> "PRÉALABLE · ${label(phase.status)}"
        }
    }

    /** Nom complet d'une phase, préfixé quand elle sert de préalable. */
    fun name(phase: PhaseRun): String =
        if (phase.definition.setup) "Préalable · ${phase.definition.name}" else phase.definition.name

    /** Teinte une couleur vers le fond des cartes, pour un fond de bandeau. */
    fun tint(color: Color, amount: Double): Color = blend(color, card, amount)

    /** Mélange [top] sur [bottom] dans la proportion [amount]. */
    fun blend(top: Color, bottom: Color, amount: Double): Color {
        // Each channel is interpolated linearly: an amount of 1 gives top and 0 gives bottom.
        // White over black at 0.06 gives 15.3, which truncates to 15. The clamp keeps out-of-range
        // amounts valid, and the result is always opaque.
        val keep = 1 - amount
        return Color(
            (top.red * amount + bottom.red * keep).toInt().coerceIn(0, 255),
            (top.green * amount + bottom.green * keep).toInt().coerceIn(0, 255),
            (top.blue * amount + bottom.blue * keep).toInt().coerceIn(0, 255),
        )
    }

    /** `#rrggbb` d'une couleur, pour les colorations HTML. */
    fun hex(color: Color): String = "#%02x%02x%02x".format(color.red, color.green, color.blue)

    /**
     * Weighted channel sum scaled to 0..1, which dark compares with 0.45. The fallback background
     * 245,246,248 gives about 0.96, so it counts as light.
     */
    private fun Color.luminance(): Double = (0.299 * red + 0.587 * green + 0.114 * blue) / 255

    /** Active l'antialiasing pour le dessin d'icônes et d'anneaux. */
    fun antialias(g: Graphics): Graphics2D {
        // Throws ClassCastException when g is not a Graphics2D. It turns on shape and text
        // antialiasing and pure stroke control, and returns the same object with those changes.
        val graphics = g as Graphics2D
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        return graphics
    }

    /** Dessine la pastille d'un statut. */
    fun paintStatus(g: Graphics2D, status: RunStatus, x: Int, y: Int, size: Int) {
        // Every branch fills a size-by-size disc at (x, y) first, then leaves its color and stroke
        // set on g, which is why the icons pass a copy that they dispose of.
        val color = color(status)
        when (status) {
            RunStatus.PASS,
            RunStatus.FAIL,
            -> {
                g.color = color
                g.fillOval(x, y, size, size)
                // Coche pour la réussite, croix pour l'échec, en blanc sur le disque.
                g.color = Color.WHITE
                g.stroke = BasicStroke(size / 8f + 0.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                if (status == RunStatus.PASS) {
                    // The check points are fractions of size; at 14 they run through (3.9, 7.3),
                    // (6.2, 9.5) and (10.2, 4.9), relative to x and y.
                    g.draw(Path2D.Double().apply {
                        moveTo(x + size * 0.28, y + size * 0.52)
                        lineTo(x + size * 0.44, y + size * 0.68)
                        lineTo(x + size * 0.73, y + size * 0.35)
                    })
                } else {
                    // The cross covers the middle third of the disc; at size 14, a is 4.62 and b
                    // is 9.38, which become x+4 and x+9.
                    val a = size * 0.33
                    val b = size * 0.67
                    g.drawLine((x + a).toInt(), (y + a).toInt(), (x + b).toInt(), (y + b).toInt())
                    g.drawLine((x + b).toInt(), (y + a).toInt(), (x + a).toInt(), (y + b).toInt())
                }
            }
            RunStatus.RUNNING -> {
                // Anneau partiel bleu autour d'un point central.
                g.color = tint(color, 0.18)
                g.fillOval(x, y, size, size)
                g.color = color
                g.stroke = BasicStroke(size / 7f)
                // The arc starts at the top (90 degrees) and sweeps 270 degrees clockwise, which
                // leaves a quarter-circle gap.
                g.drawArc(x + 1, y + 1, size - 2, size - 2, 90, -270)
                // Integer division sets the dot; at size 14 it is 4 pixels wide and starts at
                // offset 5.
                g.fillOval(x + size / 2 - size / 7, y + size / 2 - size / 7, size * 2 / 7, size * 2 / 7)
            }
            RunStatus.PENDING,
            RunStatus.SKIPPED,
            -> {
                // Anneau d'attente sur le fond des cartes.
                g.color = card
                g.fillOval(x, y, size, size)
                g.color = color
                g.stroke = BasicStroke(size / 9f + 0.5f)
                g.drawOval(x + 1, y + 1, size - 2, size - 2)
            }
        }
    }

    /** Pastille de statut, aux couleurs de la charte. */
    class StatusIcon(private val status: () -> RunStatus, private val size: Int = 14) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // The status lambda is read on every paint, so a repaint follows status changes
            // without replacing the icon.
            val graphics = antialias(g.create())
            paintStatus(graphics, status(), x, y, size)
            graphics.dispose()
        }

        override fun getIconWidth() = size
        override fun getIconHeight() = size
    }

    /** Rond d'état de la machine : actif en bleu, visité réussi, à visiter en attente. */
    class StateIcon(private val active: Boolean, private val visited: Boolean, private val size: Int = 12) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val graphics = antialias(g.create())
            // An active state wins over a visited one; its halo reaches one pixel past the
            // declared bounds on each side.
            if (active) {
                graphics.color = tint(running, 0.25)
                graphics.fillOval(x - 1, y - 1, size + 2, size + 2)
                graphics.color = running
                graphics.fillOval(x + 2, y + 2, size - 4, size - 4)
            } else if (visited) {
                paintStatus(graphics, RunStatus.PASS, x, y, size)
            } else {
                paintStatus(graphics, RunStatus.PENDING, x, y, size)
            }
            graphics.dispose()
        }

        override fun getIconWidth() = size
        override fun getIconHeight() = size
    }

}
