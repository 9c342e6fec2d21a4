/*
 * Lists user accounts for an administrator, with an edit action on each row. setUsuarios copies
 * the users and redraws. Each bind shows the name, the login prefixed with "@", an optional email,
 * a role label and initials computed from the name. It then wires the edit callback to both the
 * button and the whole row, and the callback is skipped when the listener is null.
 */
package com.tellatro.solvex_commerce.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.tellatro.solvex_commerce.R;
import com.tellatro.solvex_commerce.model.Usuario;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsuarioAdminAdapter extends RecyclerView.Adapter<UsuarioAdminAdapter.UsuarioViewHolder> {

    public interface OnUsuarioAccionListener {
        void onEditar(Usuario usuario);
    }

    private final List<Usuario> usuarios = new ArrayList<>();
    private final OnUsuarioAccionListener listener;

    public UsuarioAdminAdapter(OnUsuarioAccionListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument leaves the list empty. Later edits to the caller's list are not seen until
     * the next call.
     */
    public void setUsuarios(List<Usuario> nuevos) {
        usuarios.clear();
        if (nuevos != null) {
            usuarios.addAll(nuevos);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UsuarioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_usuario_admin, parent, false);
        return new UsuarioViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull UsuarioViewHolder holder, int position) {
        holder.bind(usuarios.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return usuarios.size();
    }

    static class UsuarioViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtIniciales;
        private final TextView txtNombre;
        private final TextView txtLogin;
        private final TextView txtEmail;
        private final TextView txtRol;
        private final MaterialButton btnEditar;

        UsuarioViewHolder(@NonNull View itemView) {
            super(itemView);
            txtIniciales = itemView.findViewById(R.id.txtAdminUsuarioIniciales);
            txtNombre = itemView.findViewById(R.id.txtAdminUsuarioNombre);
            txtLogin = itemView.findViewById(R.id.txtAdminUsuarioLogin);
            txtEmail = itemView.findViewById(R.id.txtAdminUsuarioEmail);
            txtRol = itemView.findViewById(R.id.txtAdminUsuarioRol);
            btnEditar = itemView.findViewById(R.id.btnEditarUsuario);
        }

        void bind(Usuario usuario, OnUsuarioAccionListener listener) {
            txtNombre.setText(usuario.getNombre());
            txtLogin.setText("@" + usuario.getUsuario());

            String email = usuario.getEmail();
            // A blank or missing email hides the field. A non-blank one is shown trimmed, and the
            // field is made visible again because a reused row may have hidden it.
            if (email == null || email.trim().isEmpty()) {
                txtEmail.setVisibility(View.GONE);
            } else {
                txtEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(email.trim());
            }

            // Only the exact role string "administrador" gets the admin label; any other value,
            // including null, shows the client label.
            boolean admin = "administrador".equals(usuario.getRol());
            txtRol.setText(admin ? R.string.credencial_admin_rol : R.string.credencial_cliente_rol);
            txtIniciales.setText(iniciales(usuario.getNombre()));

            View.OnClickListener editar = v -> {
                if (listener != null) {
                    listener.onEditar(usuario);
                }
            };
            btnEditar.setOnClickListener(editar);
            itemView.setOnClickListener(editar);
        }

        /**
         * Builds up to two uppercase letters from the name after trimming it and splitting it on
         * whitespace. For example, "ana" gives "AN", "x" gives "X", and "Ana María López" gives
         * "AL" from the first and last words. A null or blank name gives "?".
         */
        private static String iniciales(String nombre) {
            if (nombre == null || nombre.trim().isEmpty()) {
                return "?";
            }
            String[] partes = nombre.trim().split("\\s+");
            if (partes.length == 1) {
                String p = partes[0];
                // Uppercasing uses the device's default locale, so the same name can give
                // different letters under locales with special case rules.
                return p.substring(0, Math.min(2, p.length())).toUpperCase(Locale.getDefault());
            }
            char a = partes[0].charAt(0);
            char b = partes[partes.length - 1].charAt(0);
            return ("" + a + b).toUpperCase(Locale.getDefault());
        }
    }
}
