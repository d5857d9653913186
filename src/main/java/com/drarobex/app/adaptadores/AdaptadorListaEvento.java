/*
 * RecyclerView adapter for the event rows. It inflates item_lista_evento and fills the tournament,
 * matchday, team names and date. It loads both team logos with Glide. All rows share one static
 * click listener from ActividadListaEvento, so this adapter holds no click state of its own.
 */
package com.drarobex.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadListaEvento;
import com.drarobex.app.modelos.Evento;

import java.util.List;

/**
 * Rows of the events list. The click listener is ActividadListaEvento's, which reads the row's
 * position back from the RecyclerView.
 */
public class AdaptadorListaEvento extends RecyclerView.Adapter<AdaptadorListaEvento.EventoHolder> {

    private List<Evento> eventos;
    /**
     * Glide requests are tied to this context.
     */
    private Context context;

    public AdaptadorListaEvento(List<Evento> eventos, Context context) {
        this.eventos = eventos;
        this.context = context;
    }

    @Override
    public EventoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_evento, parent, false);
        // One shared listener serves every row, and only the row view is passed to it.
        view.setOnClickListener(ActividadListaEvento.itemClickListener);
        return new EventoHolder(view);
    }

    @Override
    public void onBindViewHolder(EventoHolder holder, int position) {
        Evento evento = eventos.get(position);
        holder.torneo.setText(evento.getTorneo());
        holder.jornada.setText(evento.getJornada());
        holder.local.setText(evento.getLocal());
        holder.visitante.setText(evento.getVisitante());
        holder.fecha.setText(evento.getFecha());

        // into() replaces any earlier load on a recycled ImageView, so a reused row does not keep
        // a stale logo. logo_gris shows while loading and also when a load fails.
        Glide.with(context)
                .load(evento.getLogoLocal())
                .placeholder(R.drawable.logo_gris)
                .error(R.drawable.logo_gris)
                .into(holder.logoLocal);
        Glide.with(context)
                .load(evento.getLogoVisitante())
                .placeholder(R.drawable.logo_gris)
                .error(R.drawable.logo_gris)
                .into(holder.logoVisitante);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than failing.
        return eventos == null ? 0 : eventos.size();
    }

    /**
     * Looks up each child view once, when a row is inflated, so binding does not search the layout
     * again.
     */
    public static class EventoHolder extends RecyclerView.ViewHolder {
        final TextView torneo;
        final TextView jornada;
        final TextView local;
        final ImageView logoLocal;
        final TextView visitante;
        final ImageView logoVisitante;
        final TextView fecha;

        public EventoHolder(View view) {
            super(view);
            torneo = view.findViewById(R.id.txtTorneo);
            jornada = view.findViewById(R.id.txtJornada);
            local = view.findViewById(R.id.txtLocal);
            logoLocal = view.findViewById(R.id.imgLocal);
            visitante = view.findViewById(R.id.txtVisitante);
            logoVisitante = view.findViewById(R.id.imgVisitante);
            fecha = view.findViewById(R.id.txtFecha);
        }
    }
}
